package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import stubserver.StubWebServer;

/**
 * Shared test helpers: the stand-in web server the sections' data points at, and media info for
 * Robolectric's MediaPlayer.
 */
final class TestSupport {
    /** Where the running server is kept for the whole JVM (each Robolectric sandbox has its own classes). */
    private static final String SERVER_KEY = "stubserver.running";
    private static StubWebServer server;
    private static AutoCloseable stopper;

    private TestSupport() {
    }

    /**
     * Starts the stand-in web server on localhost:8927 once and keeps it running; later calls return it.
     * A server started from another Robolectric sandbox is stopped first, so this one gets the port;
     * while another process holds the port (a test run in another checkout), this waits up to a minute.
     */
    static synchronized StubWebServer startServer() {
        Object running = System.getProperties().get(SERVER_KEY);
        if (server == null || running != stopper) {
            server = new StubWebServer(StubWebServer.DEFAULT_PORT,
                    new File(System.getProperty("basedir", "."), "stubs/stubserver/files"));
            try {
                if (running instanceof AutoCloseable) {
                    ((AutoCloseable) running).close();
                }
                for (int tries = 0; ; tries++) {
                    try {
                        server.start();
                        break;
                    } catch (BindException e) {
                        if (tries == 300) {
                            throw e;
                        }
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            stopper = server::stop;
            System.getProperties().put(SERVER_KEY, stopper);
        }
        return server;
    }

    /**
     * Lets ShadowMediaPlayer accept any data source as a device would decode it: 10 s long, prepared
     * after 50 ms. Robolectric resets this after each test, so call it in @Before.
     */
    static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 50));
    }

    // ---------------------------------------------------------------------
    // Section test helpers: drive a section activity as a user does, with a real AudioService.
    // ---------------------------------------------------------------------

    /** A real AudioService that bindService(AudioService) hands to its clients; call before the activity starts. */
    static AudioService bindAudioService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** Starts the activity (create to visible) and idles, so its bound service is connected. */
    static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, null);
    }

    /** As launch(Class), started with the given intent (e.g. a notification's). */
    static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        LAUNCHED.add(controller);
        T activity = controller.get();
        idle();
        return activity;
    }

    private static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

    /**
     * Stops and destroys the activities launch() started (call in @After), as leaving the screen
     * does: LocalBroadcastManager outlives the test, and receivers left registered there would
     * answer the next test's broadcasts.
     */
    static void closeLaunched() {
        for (ActivityController<?> controller : LAUNCHED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        LAUNCHED.clear();
    }

    /** Runs the recorded startService/bind intents (AudioService's in audio, IntentServices' onHandleIntent); returns them. */
    static List<Intent> runStartedServices(AudioService audio) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            intents.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, intents.size());
            } else if (IntentService.class.isAssignableFrom(type)) {
                Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
            idle();
        }
        return intents;
    }

    /** The intents among intents that went to the given service. */
    static List<Intent> startedFor(List<Intent> intents, Class<?> service) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                result.add(intent);
            }
        }
        return result;
    }

    /** Runs what is due on the main looper (posted work, local broadcasts, service connections). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of main-looper time pass (a MediaPlayer prepares in 50 ms, see registerMedia). */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until background work (an AsyncTask, a web request) makes done true; false after 20 s. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The row view of a list position in the section's R.id.recycler, scrolled into view. */
    static View row(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        idle();
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The AudioItem a row of the section's list shows, to change what the section's data doesn't have. */
    static AudioItem item(Activity activity, int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Asserts that the section's list shows exactly these row titles. */
    static void assertRows(Activity activity, String... titles) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(activity, i), R.id.row_title));
        }
    }

    /** Taps a control or a row, runs what it started and lets the player prepare. */
    static void tap(AudioService audio, View view) throws Exception {
        view.performClick();
        runStartedServices(audio);
        idleFor(100);
    }

    /** Asserts the track the player has and the screen shows, and which of play and pause is offered. */
    static void assertNowPlaying(AudioService audio, Activity activity, String title, boolean playing) {
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(playing, audio.isPlaying());
        assertEquals(title, text(window(activity), R.id.track_title));
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Long-presses a row and returns the items of the context menu it shows (the menu stays open). */
    static List<MenuItem> longPress(Activity activity, int position) {
        row(activity, position).performLongClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((MenuItem) list.getItemAtPosition(i));
        }
        return items;
    }

    /** Long-presses a row and taps the context-menu item of groupId (the code's action group). */
    static void clickContextItem(Activity activity, int position, int groupId) {
        List<MenuItem> items = longPress(activity, position);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getGroupId() == groupId) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item of group " + groupId + " in " + items);
    }

    /** The context-menu group of track info in every section. */
    static final int TRACK_INFO = 6;

    /**
     * Opens track info of a row and idles until the progress dialog closed (asserting one was shown if progress);
     * returns the info AlertDialog then shown, or null.
     */
    static Dialog trackInfoDialog(Activity activity, int position, boolean progress) throws InterruptedException {
        clickContextItem(activity, position, TRACK_INFO);
        assertTrue(idleUntil(() -> !(latestDialog() instanceof ProgressDialog) || !latestDialog().isShowing()));
        assertTrue(!progress || ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Dialog info = latestDialog();
        return info instanceof android.support.v7.app.AlertDialog && info.isShowing() ? info : null;
    }

    /** Asserts an info dialog's title, artist, album and year; Shoutcast status and description hidden. */
    static void assertTags(Dialog info, String title, String artist, String album, String year) {
        View view = info.getWindow().getDecorView();
        assertEquals(title, text(view, R.id.title_text));
        assertEquals(artist, text(view, R.id.artist_text));
        assertEquals(album, text(view, R.id.album_text));
        assertEquals(year, text(view, R.id.year_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.description_text).getVisibility());
    }

    /** Asserts an info dialog's title and description; artist, album, year and Shoutcast status hidden. */
    static void assertTitleAndDescription(Dialog info, String title, String description) {
        View view = info.getWindow().getDecorView();
        assertEquals(title, text(view, R.id.title_text));
        assertEquals(description, text(view, R.id.description_text));
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }

    /** Grants or refuses what setting a sound needs (write settings, write storage); storage is mounted either way. */
    static void allowSoundSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (allowed) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The options menu as the toolbar holds it, made and prepared afresh (checked states included). */
    static Menu optionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        idle();
        return findToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    /** The Toolbar in a view tree, or null. */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar toolbar = findToolbar(((ViewGroup) view).getChildAt(i));
            if (toolbar != null) {
                return toolbar;
            }
        }
        return null;
    }

    /** The dialog shown last (framework or AppCompat), or null. */
    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** An activity's window (its decor view), to find views in. */
    static View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The text of the TextView id inside root (an activity's window, a dialog's view). */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** With @Config(shadows = DeviceDialogs.class), showDialog prepares on every show and removeDialog dismisses, as on a device. */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }
    }

    /** Activity's own showDialog and removeDialog, past the shadow. */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
