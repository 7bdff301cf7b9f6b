/*
 * Checks the player screen mostly without playback: what launch shows, the shuffle and repeat
 * indicators with their saved modes, the options menu, the row context dialog, and recreation.
 * Each test starts from a new Host, so statics and services are fresh. Tests read the latest toast
 * and dialog through Robolectric's shadows. openContextMenu and clickEntry are static so other
 * tests in the package can drive the same dialog.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void launchShowsTitleRowsAndIdleControls() throws Exception {
        // The saved mode is committed before launch so the screen reads SHUFFLE when it starts.
        host.app.getSharedPreferences("com.dj.gededawa.laguremixoffline.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio591874 activity = host.launch(null).get();
        assertEquals("Lagu Remix", activity.getSupportActionBar().getTitle().toString());
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Track 1", Host.rowText(activity, 0, R.id.row_title));
        assertEquals("The first track", Host.rowText(activity, 0, R.id.row_description));
        // Exactly one row is marked activated, even though no track is selected yet.
        assertEquals(1, countActivatedRows(activity));
        assertEquals("No track selected", Host.text(activity, R.id.track_title));
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals("0:00", Host.text(activity, R.id.time_total));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The two buttons are compared with each other rather than with fixed values, because the
        // colours come from the screen's own resources.
        assertNotEquals("shuffle on is tinted apart from repeat off", shuffle.getColorFilter(), repeat.getColorFilter());
    }

    private static int countActivatedRows(Audio591874 activity) {
        int count = 0;
        for (int i = 0; i < activity.recyclerView.getAdapter().getItemCount(); i++) {
            // Host.row returns null for a row that is not laid out, and this call would then
            // throw.
            if (Host.row(activity, i).isActivated()) count++;
        }
        return count;
    }

    @Test
    public void shuffleIndicatorTogglesAndIsKeptAfterRestart() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        ImageButton shuffle = controller.get().findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        // Destroying the activity and launching a new one shows that the mode is read back from
        // stored state, not kept in memory.
        controller.pause().stop().destroy();
        Audio591874 again = host.launch(null).get();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.playlist(again).playlistMode);
        ImageButton shuffleAgain = again.findViewById(R.id.indicator_shuffle);
        shuffleAgain.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Turning shuffle off restores the filter that was there before it was turned on.
        assertEquals(off, shuffleAgain.getColorFilter());
    }

    @Test
    public void repeatIndicatorCyclesThroughTheThreeModes() throws Exception {
        Audio591874 activity = host.launch(null).get();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        ColorFilter off = repeat.getColorFilter();
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The drawable is identified by the resource it was created from, since two drawable
        // objects cannot be compared directly.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // One press from OFF gives ONE_TRACK, the next ALL_TRACKS, and the third OFF again with
        // the original filter.
        assertEquals(off, repeat.getColorFilter());
        assertEquals("OFF", host.app.getSharedPreferences("com.dj.gededawa.laguremixoffline.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuShowsModesAndShares() throws Exception {
        Audio591874 activity = host.launch(null).get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The shadow's menu is not prepared again on its own, so onPrepareOptionsMenu is called by
        // hand to refresh the checked items.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertNotNull(menu.findItem(R.id.stop));
        assertNotNull("the shipped playlist is expandable", menu.findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // With no current track, sharing uses the first track's title.
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowContextMenuOffersTrackEntriesAndSharesTheRow() throws Exception {
        Audio591874 activity = host.launch(null).get();
        AudioItem item = Host.playlist(activity).getItem(1);
        // These are set on the adapter's own item so the share text picks them up, giving "(Band,
        // 2001)".
        item.artist = "Band";
        item.year = "2001";
        List<String> entries = openContextMenu(activity, 1);
        assertEquals("Track 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(entries.containsAll(java.util.Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share")));
        clickEntry("Share");
        assertEquals("Listening to Track 2 (Band, 2001)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Without a phone, the ringtone entry is left out, while the alarm entry is still offered.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        entries = openContextMenu(activity, 0);
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as alarm sound"));
    }

    static List<String> openContextMenu(Audio591874 activity, int position) {
        // A long click opens the dialog. Entries are read through the adapter's toString, which
        // gives their shown text.
        Host.row(activity, position).performLongClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = ((android.app.AlertDialog) dialog).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add(list.getAdapter().getItem(i).toString());
        return entries;
    }

    static void clickEntry(String entry) {
        ListView list = ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                // Clicks the first entry whose text matches exactly. If none matches, the method
                // throws AssertionError.
                Shadows.shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    @Test
    public void recreationKeepsStatusTextAndFlags() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        Host.row(controller.get(), 1).performClick();
        host.settle();
        assertEquals("Track 2", Host.text(controller.get(), R.id.track_title));
        // recreate() destroys the activity and builds a new one. The title, the pause button and
        // the refresh item all come back.
        controller.recreate();
        host.settle();
        assertEquals("Track 2", Host.text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
    }
}
