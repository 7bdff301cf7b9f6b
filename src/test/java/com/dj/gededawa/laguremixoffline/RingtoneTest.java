/*
 * Tests for setting a track as the ringtone, notification sound or alarm sound from the row
 * context menu, with the work done by SetRingtoneService and its RINGTONE_SET or ERROR broadcast
 * recorded in heard. Each launch first sets the storage runtime permission and the WRITE_SETTINGS
 * app op, and when either is missing the activity goes through its request flows before anything
 * is set. assertSet checks that the system default sound now points at a MediaStore row in the
 * right folder, with the right flag, and with the expected content length. A local WebServer
 * serves URL tracks and is closed after each test.
 */
package com.dj.gededawa.laguremixoffline;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Broadcast action prefix. The receiver strips it, leaving "RINGTONE_SET" or "ERROR".
     */
    private static final String SERVICE = "com.dj.gededawa.laguremixoffline.SetRingtoneService.";

    private Host host;
    private WebServer server;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new WebServer();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is an app op, not a runtime permission, so it is granted or refused by
        // setting the op mode for this uid and package, with MODE_ERRORED used for refused.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Both conditions are set before the activity starts, so its checks see them from the first
     * request onwards.
     */
    private Audio591874 launch(boolean storage, boolean settings) throws Exception {
        if (storage) shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(settings);
        return host.launch(null).get();
    }

    private void assertSet(int type, String folder, String flag) throws java.io.IOException {
        // Exactly one broadcast, and no ERROR, is expected.
        assertEquals(java.util.Collections.singletonList("RINGTONE_SET"), heard);
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (android.database.Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH holds a folder with a trailing slash, for example "Ringtones/".
            // Removing every slash lets it compare with the bare Environment directory name.
            assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
        }
        // Every asset track passed through assertSet in these tests is expected to copy to this
        // same byte length.
        assertEquals(8340, size(sound));
    }

    private long size(android.net.Uri uri) throws java.io.IOException {
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // Counts the bytes by reading the whole stream through Playlist.readAll.
            return Playlist.readAll(in).length;
        }
    }

    /**
     * Taps the positive button of the latest explanation dialog, which is shown before a settings
     * screen or a permission request, and then settles.
     */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void choose(Audio591874 activity, int row, String entry) {
        // Opens the row's context menu with the PlayerScreenTest helpers and picks the entry by
        // its visible text.
        PlayerScreenTest.openContextMenu(activity, row);
        PlayerScreenTest.clickEntry(entry);
        host.settle();
    }

    @Test
    public void ringtoneOnAnAssetTrack() throws Exception {
        choose(launch(true, true), 0, "Set as ringtone");
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundsAlsoWithoutAPhoneRadio() throws Exception {
        Audio591874 activity = launch(true, true);
        // Even with no phone radio, both the notification sound and the alarm sound are still
        // offered and set.
        shadowOf((android.telephony.TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        choose(activity, 1, "Set as notification sound");
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        heard.clear();
        choose(activity, 2, "Set as alarm sound");
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedFirst() throws Exception {
        Audio591874 activity = launch(true, false);
        choose(activity, 0, "Set as alarm sound");
        confirm();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // After the explanation dialog is confirmed, the system write-settings screen is started
        // for a result with request code 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        // The result code is 0 in both rounds, so only the app op mode decides the outcome. When
        // it is still refused nothing is set, and when it is granted before the result returns the
        // ringtone is set.
        shadowOf(activity).receiveResult(request.intent, 0, null);
        host.settle();
        assertTrue("not granted: nothing is set", heard.isEmpty());

        choose(activity, 0, "Set as alarm sound");
        confirm();
        request = shadowOf(activity).getNextStartedActivityForResult();
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, 0, null);
        host.settle();
        assertEquals(java.util.Collections.singletonList("RINGTONE_SET"), heard);
    }

    @Test
    public void withoutStorageThePermissionIsRequested() throws Exception {
        Audio591874 activity = launch(false, true);
        choose(activity, 0, "Set as notification sound");
        // With storage refused and no rationale needed, the runtime request with code 2 goes out
        // directly, without a dialog, and a granted result sets the sound.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(java.util.Collections.singletonList("RINGTONE_SET"), heard);

        heard.clear();
        activity = launch(false, true);
        // When a rationale is required, the explanation dialog must be confirmed before the
        // request is made.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(activity, 0, "Set as notification sound");
        confirm();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(heard.isEmpty());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // A denied result clears the pending choice, so a later grant with nothing pending only
        // shows this toast and sets nothing.
        assertEquals("the denied request was cleared", "Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamsAndMissingStorageAreRefused() throws Exception {
        // The only track is a stream entry, which is refused with a toast, as is any choice made
        // while external storage is unmounted. Neither case sends a broadcast.
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{server.url("/live"), "Live", "stream"});
        Audio591874 activity = launch(true, true);
        choose(activity, 0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: storage is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void urlTracksComeFromTheirDownloadOrTheWeb() throws Exception {
        String saved = server.url("/saved.mp3");
        server.serve("/web.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{saved, "Saved", "url"},
                new String[]{server.url("/web.mp3"), "Web", "url"}, new String[]{server.url("/gone.mp3"), "Gone", "url"});
        // The first URL is marked as downloaded, with a 2-byte local file, in the shared cache
        // map, so its sound comes from disk and the server never sees /saved.mp3.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(saved, true);
        new File(map.getDirectory()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(map.getFilePath(saved))) {
            out.write(new byte[]{9, 9});
        }
        // The map is written to the shared cache file before launch, so the app reads it on start.
        AudioCacheLoader.writeMap(host.app, CacheSettings.SHARED_CACHE_FILENAME, map);
        Audio591874 activity = launch(true, true);
        choose(activity, 0, "Set as ringtone");
        choose(activity, 1, "Set as ringtone");
        choose(activity, 2, "Set as ringtone");
        assertEquals(java.util.Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), heard);
        // The third track fails with ERROR, which leaves the second track's 3 bytes from /web.mp3
        // as the ringtone.
        assertEquals(3, size(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)));
        assertNull(server.hits.get("/saved.mp3"));
    }
}
