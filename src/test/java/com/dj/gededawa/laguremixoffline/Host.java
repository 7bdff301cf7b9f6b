/*
 * Runs the app's activity and services inside Robolectric as a device would. It clears the app's
 * static state, then binds each service the app binds to one live instance. It delivers every
 * intent the app starts to that service's controller, and keeps the main looper and the services'
 * worker loopers turning until they settle. The services map and startId are shared by bind, start
 * and destroy, so a Host must be built before launch or service is called. Tests call settle or
 * until after each action so that queued work has run before they assert.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which neither runs started services nor binds bound ones:
 * each service the app binds is bound to a real instance, and each intent the app starts is
 * run by that service, until the main looper and background work settle. The media player's
 * shadow stands in for the device's decoder and reads every track as TRACK_MILLIS long.
 */
class Host {

    /**
     * Every track the shadow player opens reports this length, so a screen that shows 30000 ms
     * shows it as "0:30", and idling for TRACK_MILLIS plus a little reaches a track's end.
     */
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class, created on first use by controller() and removed by
     * destroy(). Insertion order keeps settle's pass over the worker loopers in the same order on
     * every run.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Robolectric lists each bind among the started services too; these are not started.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Incremented before each startCommand, so the first started intent gets id 1, the next 2, and
     * so on, for as long as this Host lives.
     */
    private int startId;
    ActivityController<Audio591874> launchedController;

    /**
     * The statics are cleared before bind creates the first service instances, so those instances
     * see them empty. The media info provider is installed before any player exists.
     */
    Host() {
        // Each test is a new process: the app's static state starts empty.
        setStatic(AudioCacheService.class, "caches", null);
        setStatic(AudioService.class, "waitingService", null);
        setStatic(Audio591874_PlaylistManager.class, "currentPlaylist", null);
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A preparation delay of 0 lets every data source prepare at once, whatever its path or
        // URL, with a duration of TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AudioCacheService is bound with a null action. AudioService is bound with its start
        // action. Only bind intents that match an action and component recorded here reach an
        // instance.
        bind(AudioCacheService.class, null);
        bind(AudioService.class, "com.dj.gededawa.laguremixoffline.audio.action.START");
    }

    /**
     * Starts the app the way the launcher does, from the manifest's launcher entry.
     */
    @SuppressWarnings("unchecked")
    ActivityController<Audio591874> launch(Intent extras) throws ClassNotFoundException {
        // If the manifest has no launcher entry, this returns null, and the next use of intent
        // throws a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        // The class comes from the manifest's component, so the test opens whatever activity the
        // launcher would open.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start, post-create and resume, and makes it
        // visible.
        launchedController = (ActivityController<Audio591874>) Robolectric.buildActivity(type, intent).setup();
        // Settling here lets services started during onCreate run before the caller sees the
        // activity.
        settle();
        return launchedController;
    }

    /**
     * The row at that position of the screen's list, laid out as on a phone screen.
     */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views, and
        // findViewByPosition returns null. A position that does not fit in 1600 px also returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String rowText(Activity activity, int position, int id) {
        // Throws a NullPointerException when the row is not laid out or has no TextView with that
        // id.
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    static Playlist playlist(Audio591874 activity) {
        // Reads the playlist straight from the adapter, so tests can compare it by identity with
        // the service's playlist.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    static final String PLAYLIST_ID = "Audio591874/playlist_1031246_893159_591874";

    /**
     * Writes the screen's saved playlist file with these tracks ({uri, title, type} each), as
     * the playlist manager saves it.
     */
    void writePlaylist(String filename, String id, String[]... tracks) throws java.io.IOException {
        // Turns rows into columns. For the rows {"a","A","url"} and {"b","B","url"}, columns[0] is
        // {"a","b"}, columns[1] is {"A","B"} and columns[2] is {"url","url"}. Each row needs at
        // least three entries, or the copy throws.
        String[][] columns = new String[3][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 3; c++) columns[c][i] = tracks[i][c];
        }
        // The third array holds only nulls and has the same length as the others.
        Playlist.Builder builder = new Playlist.Builder(app).setTracks(columns[0], columns[1], new String[tracks.length], columns[2]);
        builder.id = id;
        // Mode 0 is MODE_PRIVATE, which replaces any file of that name. The try block closes the
        // stream even when write throws.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(app.openFileOutput(filename, 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The first call for a type creates the service, so the instance returned is the one that
        // bind and start use.
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // computeIfAbsent calls create(), and so onCreate, only once per class until destroy
        // removes the controller.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * Binds the intents that the app binds with (matched by action and component) to the
     * service's instance.
     */
    private void bind(Class<? extends Service> type, String action) {
        // onBind is called once here, and its binder is handed to every later bind that matches
        // this intent.
        Service service = controller(type).get();
        Intent intent = new Intent(action, null, app, type);
        // Recording the bind lets start() skip the started-service entries that Robolectric adds
        // for binds.
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Drops a service instance, as the system does when it stops one; the next intent for it
     * creates a new one.
     */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        // A type that was never created or was already destroyed is ignored.
        if (controller != null) controller.destroy();
    }

    /**
     * Runs the main looper and the started intents, without waiting for the services' worker
     * threads, until the condition holds.
     */
    @SuppressWarnings("unchecked")
    void until(java.util.function.BooleanSupplier condition) {
        // The condition is checked first, so a condition that already holds runs nothing. The
        // deadline is 10 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Worker loopers are not idled here, unlike in settle(), so work queued on an
            // IntentService's own looper waits.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) start(intent);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // FilterComparison matches on action, data, type, component and categories but not on
        // extras. A started intent with the same action and component as a bind is therefore
        // dropped, whatever its extras hold.
        if (bindIntents.contains(new Intent.FilterComparison(intent))) return;
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The class is looked up from the intent's component. An intent without a component
            // throws a NullPointerException here.
            controller(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void settle() {
        // The loop ends after 4 quiet rounds in a row, or after 2000 rounds in all. The cap
        // returns without an error even if work keeps arriving, for example from a timer that
        // reposts itself. Each quiet round sleeps 15 ms, so at least 60 ms of wall time pass after
        // the last busy round.
        for (int quiet = 0, round = 0; quiet < 4 && round < 2000; round++) {
            // Busy is read before idle() runs, because idle() empties the queue it would report
            // on.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                start(intent);
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                // An IntentService handles intents on its own looper, so that looper has to be
                // idled here too. Work it runs does not count as busy; anything it posts to the
                // main looper is caught on the next round.
                if (controller.get() instanceof IntentService) shadowOf(workerLooper((IntentService) controller.get())).idle();
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField sees only fields declared in that exact class, not inherited ones.
            // A wrong name surfaces as IllegalStateException.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Looper workerLooper(IntentService service) {
        try {
            // Reads IntentService's private worker looper. If the platform's field name differs,
            // this throws IllegalStateException.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
