/*
 * Reads the player type from the private preferences file named after AudioActivity, defaulting to
 * STREAM when none is stored. valueOf throws IllegalArgumentException for a stored name that is no
 * PlayerType constant.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.Context;

/**
 * Player preferences shared by the audio screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.dj.gededawa.laguremixoffline.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
