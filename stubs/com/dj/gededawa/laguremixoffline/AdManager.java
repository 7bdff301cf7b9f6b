package com.dj.gededawa.laguremixoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, leaves the content-ad
 * layout empty and hidden, and refreshes nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
