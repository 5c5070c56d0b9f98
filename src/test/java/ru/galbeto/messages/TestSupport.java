/*
 * Shared helpers for the Robolectric tests and the interactive start: they reset static state
 * between runs, launch the app, and simulate services, the network, the camera, the picture store,
 * permission answers and pushes, and find and tap views across all windows. Time moves only
 * through step, which runs recorded services while hostServices is on, then advances the main
 * looper's clock by 20 ms and sleeps 20 ms, so answers from other threads arrive as real time
 * passes; pump and waitFor loop over it. launch keeps its ActivityController in a static field
 * that restart and send use, so those need a launch first. The static services, pictures and
 * camera picture outlive calls until freshProcess clears them.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.app.PushNotification;
import ru.galbeto.messages.util.CacheStorage;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the stand-in server, the app started as Android starts it,
 * and the main looper run in step with real time while the network answers.
 */
public final class TestSupport {

    /**
     * The AppController seen at the last freshProcess; when a new test brings a new instance, this
     * one's Volley queue is cancelled and stopped.
     */
    private static AppController previousApp;

    private TestSupport() {
    }

    /** Starts a stand-in server on a free port and points the app at it. */
    public static StandInServer startServer() throws IOException {
        // Port 0 lets the system pick a free port; the property set here is also what
        // deliverPushes and network read.
        StandInServer server = new StandInServer(0).start();
        System.setProperty("messages.server", server.baseUrl());
        return server;
    }

    /**
     * Starts the app's shared state as a new process starts it (Robolectric keeps static fields
     * from one test to the next). Each test calls it first.
     */
    public static void freshProcess() throws Exception {
        // Services from the previous run are destroyed first, and hosting stays off until a caller
        // turns it on again.
        stopServices();
        hostServices = false;
        // The message sound: Robolectric has no media of its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        AppController.stopLoading = false;
        AppController.savedPasswordIsWrong = false;
        AppController.showDialogUpdateAvailable = false;
        AppController.currentOpenChatOid = 0;
        AppController.user = null;
        MainActivity.justClearingBackStack = false;
        AccountPhotosFragment.cleanBoot = false;
        SearchFragment.clearGridView();
        UserViewsFragment.clear();
        GalleryBarPollService.reset();
        pictures.clear();
        cameraPicture = null;
        // The previous test's app must not answer into this one.
        if (previousApp != null && previousApp != AppController.getInstance()) {
            Field queue = AppController.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            RequestQueue requests = (RequestQueue) queue.get(previousApp);
            if (requests != null) {
                requests.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                requests.stop();
            }
        }
        previousApp = AppController.getInstance();
        // Dropping LocalBroadcastManager's singleton makes the next getInstance build a new one
        // with none of the previous test's receivers.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field registered = Broadcast.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).clear();
        Field helper = CacheStorage.class.getDeclaredField("cacheStorageHelper");
        helper.setAccessible(true);
        // Closes the cached SQLite helper and drops it, so the next CacheStorage opens the
        // database for this test's context.
        if (helper.get(null) != null) {
            ((SQLiteOpenHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        Field sending = CacheStorage.class.getDeclaredField("sendFailedInProgress");
        sending.setAccessible(true);
        // Reset to false so a flag left set by an earlier test does not carry over.
        sending.set(null, false);
        // The folders that the app's FileProvider shares are each test's own.
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    public static MainActivity launch() throws Exception {
        // Restricted to the app's package, so only its own launcher activity is found; the first
        // match is used and an empty result throws IndexOutOfBoundsException.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        Class<?> activity = Class.forName(found.get(0).activityInfo.name);
        launcher.setClassName(RuntimeEnvironment.getApplication(), activity.getName());
        // setup takes the activity through create, start, post-create, resume and visible; the
        // result is cast to MainActivity, so a different launcher activity fails here.
        controller = Robolectric.buildActivity(activity.asSubclass(Activity.class), launcher).setup();
        return (MainActivity) controller.get();
    }

    /**
     * Written by launch and restart, read by restart and send; it is null until launch has run.
     */
    private static ActivityController<? extends Activity> controller;

    /**
     * Ends the launched activity in the background, as Android does when it ends the app's
     * process, and makes it again from its saved state.
     */
    public static MainActivity restart() {
        Bundle state = new Bundle();
        // State is saved before the destroy and handed to the new activity's setup, built from the
        // same intent.
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(state);
        return (MainActivity) controller.get();
    }

    /**
     * Sends a notification's intent, as a tap does: an intent for the running MainActivity
     * (launched singleTop, on top) reaches its onNewIntent.
     */
    public static void send(PendingIntent intent) throws Exception {
        // Under Robolectric sending only records the started activity, which is taken off the
        // queue here.
        intent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only an intent for MainActivity goes to the current controller's newIntent; starts of
        // other activities are consumed and dropped.
        if (started != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
            controller.newIntent(started);
        }
        // Runs what the new intent posted, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes a call to the server as the given user would from another phone: the action and its
     * parameters as key, value pairs. Answers the server's JSON.
     */
    public static JSONObject post(StandInServer server, String email, String password, String action,
                                  String... keyValues) throws Exception {
        // Every call carries the action, credentials and this build's version code; the pairs
        // follow, e.g. "corr_oid", "7" puts corr_oid "7" in the body, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        JSONObject body = new JSONObject().put("action", action).put("email", email).put("passwd", password)
                .put("versionCode", String.valueOf(BuildConfig.VERSION_CODE));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put(keyValues[i], keyValues[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/android.gcm.php").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The \A delimiter makes next return the whole response body at once; an empty body throws
        // NoSuchElementException.
        try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(answer.next());
        }
    }

    /**
     * Hands the app the pushes that the server has for this phone, as Firebase's host does: it
     * starts the app's messaging service with each push's data as the intent's extras. Answers
     * how many there were; the service runs while hostServices is on.
     */
    public static int deliverPushes() throws Exception {
        // Asks the server for the pushes waiting under the app's current token; the whole answer
        // must be one JSON array.
        URL waiting = new URL(System.getProperty("messages.server") + "/push?token=" + AppController.getToken());
        JSONArray pushes;
        try (Scanner answer = new Scanner(waiting.openStream(), "UTF-8").useDelimiter("\\A")) {
            pushes = new JSONArray(answer.next());
        }
        for (int i = 0; i < pushes.length(); i++) {
            handPush(pushes.getJSONObject(i));
        }
        return pushes.length();
    }

    /** Hands one push's data to the app's messaging service, as Firebase's host does. */
    public static void handPush(JSONObject data) throws JSONException {
        // The service is started with the messaging action, each key of the push data becoming a
        // string extra.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(RuntimeEnvironment.getApplication(), PushNotification.class);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        // Under Robolectric this only records the start; the service runs when step calls
        // runServices with hostServices on.
        RuntimeEnvironment.getApplication().startService(intent);
    }

    /**
     * Switches the phone's network as airplane mode does: off, the phone reports no connection and
     * no server is in reach (the given stand-in stops listening and keeps its data; a server
     * elsewhere is made unreachable); on reverses both, on the same address. Either way the app
     * hears of the change as Android tells it.
     */
    public static void network(StandInServer server, boolean on) throws IOException {
        // Nothing happens when the app already reports the wanted state.
        if (on == AppController.isNetworkAvailable()) {
            return;
        }
        if (on) {
            if (server != null) {
                server.start();
            } else if (serverElsewhere != null) {
                System.setProperty("messages.server", serverElsewhere);
                serverElsewhere = null;
            }
        } else if (server != null) {
            server.stop();
        } else if (serverElsewhere == null) {
            serverElsewhere = System.getProperty("messages.server");
            System.setProperty("messages.server", unreachableServer());
        }
        // The phone's state changes before the broadcast, so the app reads the new state when it
        // hears of it.
        connected(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Sets whether the phone reports a connection (Wi-Fi) or none; the app is not told. */
    public static void connected(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; on reports a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** An address on this machine where no server listens. */
    public static String unreachableServer() throws IOException {
        // The socket is bound to a free port and closed when the block ends, leaving the port with
        // no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort();
        }
    }

    /**
     * The real server's address while the network is off and no local server is used; null
     * otherwise.
     */
    private static String serverElsewhere;

    /** The pictures on the phone, newest first, as its MediaStore lists them. */
    private static final List<String> pictures = new ArrayList<>();

    /** Puts a copy of the picture in the phone's Pictures folder, where its MediaStore lists it. */
    public static void putPicture(File picture) throws IOException {
        // A file of the same name already there is replaced.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File copy = new File(folder, picture.getName());
        Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Removing then re-adding at the front keeps one entry per path, newest first, even when a
        // picture is put twice.
        pictures.remove(copy.getPath());
        pictures.add(0, copy.getPath());
        // A new provider is registered for the MediaStore authority on every call.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Every query, whatever its projection, selection or order, answers one DATA
                // column listing the pictures in list order.
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                for (String path : pictures) {
                    cursor.addRow(new Object[]{path});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Writes to the picture store are accepted and do nothing.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** What the camera app gives for the next photo that the app asks it for. */
    private static File cameraPicture;

    /** A camera app on the phone: the next photo that the app asks it for is the given picture. */
    public static void camera(File picture) throws Exception {
        // Registers a camera activity so an image-capture intent resolves to something.
        handle(new ComponentName("org.example.camera", "org.example.camera.Main"),
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Kept until takePhoto hands it over; a later camera call replaces it.
        cameraPicture = picture;
    }

    /** An app on the phone whose activity takes the filter's intents. */
    public static void handle(ComponentName app, IntentFilter filter) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Implicit activity intents are resolved with the default category, so the filter needs it
        // to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(app);
        packages.addIntentFilterForActivity(app, filter);
    }

    /**
     * Where the app has asked the camera for a photo and the camera has one, gives it as a camera
     * does: written where the app said, and answered OK. Tells whether it did.
     */
    public static boolean takePhoto(Activity activity) throws Exception {
        // Peeked first so a request that is not for a photo stays queued; it is consumed only when
        // a photo will be given.
        ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
        if (cameraPicture == null || asked == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        // The app's file address is where the photo must be written.
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider gives the file behind the address: Robolectric can't open the
        // provider's file descriptors, as a camera would.
        Method paths = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        paths.setAccessible(true);
        Object strategy = paths.invoke(null, activity, output.getAuthority());
        Method file = strategy.getClass().getDeclaredMethod("getFileForUri", Uri.class);
        file.setAccessible(true);
        // Copies the picture over the file behind the app's address, replacing any file there.
        Files.copy(cameraPicture.toPath(), ((File) file.invoke(strategy, output)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Cleared so each camera command gives one photo.
        cameraPicture = null;
        // OK is answered with no data intent, since the photo is already at the given address.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        return true;
    }

    /**
     * getLastRequestedPermission keeps returning the newest request, so the one already answered
     * is remembered to avoid answering it twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** Answers the app's newest request for permissions as a user who taps Allow; tells whether there was one. */
    public static boolean allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) {
            return false;
        }
        answered = asked;
        // Permissions are granted on the application first, so the app's own checks after the
        // callback see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission is answered as granted.
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return true;
    }

    /** Runs the main looper, its clock in step with real time, for the given time. */
    public static void pump(long millis) {
        // Runs whole steps until the wall clock passes the end, so 1000 ms is at most about 50
        // steps; pump(0) does nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** While on, the services that the app starts and stops are run as Android runs them. */
    public static boolean hostServices = false;
    /**
     * One controller per service class name, so starting a running service again reuses its
     * instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Runs the services that the app started and ends those it stopped, as Android would
     * (Robolectric only records them); gives the names of those running.
     */
    public static Set<String> runServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are handled before starts, so a stop then a start of the same service within one
        // step ends with a new instance.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Every start command uses start id 1 and the latest intent.
            service.withIntent(intent).startCommand(0, 1);
        }
        // The map's own key set, which keeps changing as services start and stop.
        return services.keySet();
    }

    /** Ends the services still running. */
    public static void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Services are destroyed but not removed one by one; the map is emptied at the end.
        services.clear();
    }

    /**
     * Starts a poll service twice with the same intent, as a screen shown again does, puts one piece
     * of news on the intent's channel and answers the broadcasts with the given action that follow.
     */
    public static List<Intent> pollStartedTwice(StandInServer server, Class<? extends Service> poll, Intent start,
                                                String action, JSONObject news) throws Exception {
        final List<Intent> heard = new ArrayList<>();
        // The receiver is registered before the service starts, so no broadcast is missed.
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        ServiceController<? extends Service> service = Robolectric.buildService(poll, start).create()
                .startCommand(0, 1).startCommand(0, 2);
        // The news goes to the channel named by the start intent's "channel" extra.
        server.publish(start.getStringExtra("channel"), news);
        waitFor("the news", () -> !heard.isEmpty());
        // After the first broadcast one more second is pumped, so duplicates caused by the second
        // start also land in the list.
        pump(1000);
        service.destroy();
        return heard;
    }

    private static void step() {
        if (hostServices) {
            try {
                // Services stopped or started by the previous step are handled before the looper
                // runs again.
                runServices();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs the tasks falling due in the next 20 ms of looper time, advancing its clock by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // The real pause lets server answers on other threads arrive; the looper's clock thus
            // never runs ahead of the wall clock.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so a caller can see it; the loop itself goes on.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 10);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // The condition is tested before each step, so one already true returns at once without
        // stepping; past the limit, fail throws AssertionError.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    public static Fragment screen(MainActivity activity) {
        // The fragment in the main frame container, or null when none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Waits until the screen shown is of the given class. */
    public static <T extends Fragment> T waitForScreen(final MainActivity activity, final Class<T> screen)
            throws Exception {
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isInstance is false for null, so waiting goes on while no screen is shown.
                return screen.isInstance(screen(activity));
            }
        });
        return screen.cast(screen(activity));
    }

    /** The windows on screen, the activity's first and the newest (a dialog) last. */
    public static List<View> windows() {
        List<View> roots = new ArrayList<>();
        // Roots come in the order the window manager lists their names; roots not shown are left
        // out.
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** A shown view with the given id name or text, looked for from the newest window down. */
    public static View find(String idOrText) {
        List<View> roots = windows();
        // getIdentifier gives 0 when the string is not an id name, and then only text can match.
        int id = AppController.appContext.getResources().getIdentifier(idOrText, "id",
                AppController.appContext.getPackageName());
        // From the newest window down, so a dialog's view wins over one behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), id, idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        // An exact match of the whole text is needed; the first match in depth-first order is
        // returned.
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with the given id name or text, and lets the app handle the tap. */
    public static void tap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            // fail throws, so the click below never runs on null.
            fail("nothing shown with id or text " + idOrText);
        }
        view.performClick();
        // Runs what the click posted without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Refreshes the adapter while it is empty, adds a row and refreshes it again, as a screen
     * whose rows come late does; gives what its empty view then shows.
     */
    public static int emptyViewOnceFilled(BaseAdapter adapter, View empty, Runnable addRow) {
        adapter.notifyDataSetChanged();
        addRow.run();
        adapter.notifyDataSetChanged();
        // The visibility value as View defines it, e.g. View.GONE once the row has arrived.
        return empty.getVisibility();
    }

    /** Draws the screen, dialogs over it, into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : windows()) {
            if (root != decor) {
                // Each extra window is preceded by a wash of this colour over everything drawn
                // before it.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Centred over the decor: a 300 by 200 dialog over a 360 by 640 decor is drawn at
                // 30, 220.
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument does not affect PNG output, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
