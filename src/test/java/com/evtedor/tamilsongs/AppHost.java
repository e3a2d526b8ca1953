/*
 * Test harness that stands in for the Android system under Robolectric. Screens are kept as a
 * stack of ActivityControllers: launch pushes one, follow turns started intents into screens, and
 * top pops the finished ones. The Services shadow turns startService, bindService and
 * unbindService into posted lifecycle calls on real service instances, and its reap destroys
 * services that are stopped and unbound. pump drives all queued work to rest.
 */
package com.evtedor.tamilsongs;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host the app runs in here. Under Robolectric nothing runs services by themselves: this plays
 * the system's part, as Android does, for README's start and for the tests. An intent given to
 * startService reaches the real service class (one instance per class, created on demand,
 * onStartCommand on the main thread); bindService connects to that instance's own binder; a service
 * that stops itself or is stopped, and is no longer bound, is destroyed. pump() runs the main
 * thread's, the IntentServices' and the AsyncTasks' work until all is quiet; removeDialog dismisses
 * the dialog. The device's part: the media player gets media info for each source it can open, the
 * external storage is mounted and the media store takes the file path given.
 */
public final class AppHost {
    /** Playback length the device reports for each track that it can open. */
    static final int TRACK_MILLIS = 10_000;

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The intents that the screens handed to the system rather than to one of the app's screens. */
    public final List<Intent> handedToSystem = new ArrayList<>();

    public static AppHost start() {
        // Without a provider, the shadow media player has no media info for any source; this one
        // decides source by source.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // rows is static and outlives a test, so it is emptied on each start.
        MediaStoreStandIn.rows.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        AppHost host = new AppHost();
        host.pump();
        return host;
    }

    public <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(Intent.ACTION_MAIN));
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible; the pump
        // then runs whatever those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        pump();
        return controller.get();
    }

    /**
     * Opens the screens that were started, if they are the app's; with
     * FLAG_ACTIVITY_CLEAR_TOP an open one comes to the front. Others go to handedToSystem.
     */
    public Activity follow() {
        // Drains every activity intent the app started, in order, handling each one before looking
        // at the next.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Implicit intents, and those naming another package, are recorded for the test
            // instead of opened.
            if (!Services.ours(next)) {
                handedToSystem.add(next);
                continue;
            }
            ActivityController<? extends Activity> open = null;
            // With FLAG_ACTIVITY_CLEAR_TOP, the walk goes bottom to top: an open screen of the
            // named class becomes the target, and each later screen that is not one is finished.
            // For a stack A, B, C and an intent to B, C is finished.
            for (ActivityController<? extends Activity> controller : screens) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && !controller.get().isFinishing()
                        && controller.get().getClass().getName().equals(next.getComponent().getClassName())) {
                    open = controller;
                } else if (open != null) {
                    controller.get().finish();
                }
            }
            // Without the flag, or with no open match, a new screen of the named class is launched
            // with the intent as its own.
            if (open == null) {
                try {
                    launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // top() closes the screens finished above, so the screen returned is the one now in front.
        return top();
    }

    /** The screen on top; finished screens are closed as Android would. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == screens.size() - 1;
                controller.pause().stop().destroy();
                screens.remove(i);
                // Only losing the top screen brings the one below back: in a stack A, B with B
                // finished, A is restarted and resumed.
                if (wasTop && i > 0) {
                    screens.get(i - 1).restart().resume();
                }
                // Pumps after each close, so work posted by onDestroy or onResume runs before the
                // next screen is checked.
                pump();
            }
        }
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    public <T extends Service> T service(Class<T> type) {
        // Null until a start or a bind has created the service, and null again once reap has
        // destroyed it.
        ServiceController<?> controller = services().running.get(new ComponentName(
                RuntimeEnvironment.getApplication(), type));
        return controller == null ? null : type.cast(controller.get());
    }

    /** Runs the posted, service, IntentService and AsyncTask work until it has been quiet a while. */
    public void pump() {
        // Ends after three quiet rounds in a row, or after 1000 rounds, so work that keeps
        // reposting itself cannot hold a test forever.
        for (int quiet = 0, round = 0; quiet < 3 && round < 1000; round++) {
            boolean busy = false;
            ShadowLooper main = ShadowLooper.shadowMainLooper();
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException quitting) {
                        // a looper that is quitting has no more work
                    }
                }
            }
            busy |= services().reap();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                // The sleep gives real background threads, such as AsyncTask's doInBackground,
                // time to post to the main thread, so three quiet rounds wait at least 30 ms.
                sleep(10);
            }
        }
    }

    public void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The condition is checked only after a pump, so even one that already holds gets one
            // pump first; the timeout is wall-clock time.
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            sleep(20);
        }
    }

    /** Moves the clock on (media playback, blinking, delayed work), pumping as it goes. */
    public void advance(long millis) {
        // Moves in steps of at most 100 ms and pumps after each step, so work posted by one step
        // runs before the clock moves on. advance(250) idles for 100, 100 and 50 ms, and
        // advance(0) does nothing.
        for (long done = 0; done < millis; done += 100) {
            ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(Math.min(100, millis - done)));
            pump();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static Services services() {
        // Works because robolectric.properties makes Services the Instrumentation shadow.
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    /** The device's media part: any asset or file opens; a URL opens when its server answers. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            // DataSource keeps the string the player was given in a private field, which is read
            // here by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            // Only http and https sources are checked; any other name, asset or file, opens
            // whether or not it exists.
            if (name.startsWith("http://") || name.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                try {
                    // A status of 400 or above is treated like an unreachable server.
                    if (connection.getResponseCode() >= 400) {
                        return null;
                    }
                } finally {
                    connection.disconnect();
                }
            }
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        } catch (Exception unreachable) {
            // A null result gives the player no media info for the source, so the source does not
            // open.
            return null;
        }
    }

    /**
     * The device's media store as this target-28 app sees it: it takes the DATA path given
     * (Robolectric's own media store refuses DATA, as Android 11+ does for newer apps).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * The first insert returns the table URI with id 1, which row() maps back to index 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the stored DATA path read-only, so reading the sound back through
            // its content URI gives the copied file.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        static ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
    }

    /** The system's part in a screen's managed dialogs: removeDialog dismisses the dialog at once, as Android does. */
    @Implements(Activity.class)
    public static class Screens extends ShadowActivity {
        @Implementation
        @Override
        protected void removeDialog(int id) {
            android.app.Dialog dialog = getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /** The system's service part (registered in robolectric.properties as the Instrumentation shadow). */
    @Implements(Instrumentation.class)
    public static class Services extends ShadowInstrumentation {
        /**
         * Created services by component, in creation order; an entry exists from creation until
         * reap destroys it.
         */
        final Map<ComponentName, ServiceController<?>> running = new LinkedHashMap<>();
        /**
         * The id of each service's latest onStartCommand. -1 marks a stopService, and no entry
         * means the service was only bound.
         */
        private final Map<ComponentName, Integer> lastStartId = new HashMap<>();
        /**
         * Each live connection and the component it is bound to; a connection bound again is moved
         * to its new component.
         */
        private final Map<ServiceConnection, ComponentName> connections = new LinkedHashMap<>();
        /**
         * One binder per bind intent, compared as Intent.filterEquals does (extras ignored), so an
         * equal intent reuses the binder without calling onBind again.
         */
        private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        /**
         * What onUnbind last returned for each component; true makes the next bind call onRebind.
         */
        private final Map<ComponentName, Boolean> rebind = new HashMap<>();
        private int startIds;

        public Services() {
            // Each test is a new app process, which has no LocalBroadcastManager or rate prompt of
            // an earlier one.
            try {
                // Static singletons survive between tests in one JVM, so they are cleared by
                // reflection; a renamed field fails the run with IllegalStateException.
                Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
                Field rate = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
                rate.setAccessible(true);
                rate.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Handler main() {
            // Posting to the main looper means starts and binds take effect only when the test
            // pumps, as they arrive asynchronously on a device.
            return new Handler(Looper.getMainLooper());
        }

        static boolean ours(Intent intent) {
            return intent.getComponent() != null && RuntimeEnvironment.getApplication().getPackageName()
                    .equals(intent.getComponent().getPackageName());
        }

        private ServiceController<?> controller(ComponentName component) {
            ServiceController<?> controller = running.get(component);
            if (controller == null) {
                try {
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    controller = Robolectric.buildService(type, new Intent().setComponent(component));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component, controller);
                controller.create();
            }
            return controller;
        }

        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName component = super.startService(intent);
            if (ours(intent)) {
                final Intent copy = new Intent(intent);
                main().post(() -> {
                    Service service = controller(copy.getComponent()).get();
                    // A fresh id per start lets reap match stopSelf(id) against the latest start,
                    // as Android does.
                    int id = ++startIds;
                    lastStartId.put(copy.getComponent(), id);
                    service.onStartCommand(copy, 0, id);
                });
            }
            return component;
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (!ours(intent)) {
                return super.bindService(intent, connection, flags);
            }
            final ComponentName component = intent.getComponent();
            final Intent copy = new Intent(intent);
            // Recorded at once, so an unbind made before the post runs cancels the connection.
            connections.put(connection, component);
            main().post(() -> {
                // Compared by identity: if the connection was unbound, or bound again with a new
                // ComponentName, this older post does nothing and only the latest bind connects.
                if (connections.get(connection) != component) {
                    return;
                }
                Service service = controller(component).get();
                Intent.FilterComparison key = new Intent.FilterComparison(copy);
                IBinder binder = binders.get(key);
                if (binder == null) {
                    binder = service.onBind(copy);
                    binders.put(key, binder);
                } else if (Boolean.TRUE.equals(rebind.remove(component))) {
                    service.onRebind(copy);
                }
                connection.onServiceConnected(component, binder);
            });
            return true;
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            ComponentName component = connections.remove(connection);
            if (component == null) {
                super.unbindService(connection);
                return;
            }
            ServiceController<?> controller = running.get(component);
            // onUnbind is called only when the last connection to a created service goes away;
            // destruction is left to the next reap.
            if (controller != null && !connections.containsValue(component)) {
                rebind.put(component, controller.get().onUnbind(new Intent().setComponent(component)));
            }
        }

        /** Destroys each service that is not bound and was stopped (by itself or stopService) or never started. */
        boolean reap() {
            boolean any = false;
            // Drains the stopService requests, marking each running service of the app as stopped
            // with -1.
            for (Intent stop; (stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
                if (ours(stop) && running.containsKey(stop.getComponent())) {
                    lastStartId.put(stop.getComponent(), -1);
                }
            }
            for (ComponentName component : new ArrayList<>(running.keySet())) {
                ServiceController<?> controller = running.get(component);
                ShadowService shadow = shadowOf(controller.get());
                Integer last = lastStartId.get(component);
                // Stopped means a stopService, a stopSelfResult with the latest id, or a stopSelf
                // with id 0 or the latest id. A service started with ids 4 and then 5 keeps
                // running after stopSelf(4).
                boolean stopped = last != null && (last == -1 || shadow.getStopSelfResultId() == last
                        || shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last));
                // A service that was never started is destroyed once it is unbound; a started one
                // needs both a stop and no connections.
                if ((last == null || stopped) && !connections.containsValue(component)) {
                    running.remove(component);
                    lastStartId.remove(component);
                    rebind.remove(component);
                    // Dropping its binders and rebind flag means a new instance gets onBind again,
                    // as a fresh service would.
                    binders.keySet().removeIf(key -> component.equals(key.getIntent().getComponent()));
                    controller.destroy();
                    any = true;
                }
            }
            return any;
        }
    }
}
