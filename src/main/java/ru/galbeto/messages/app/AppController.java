/*
 * Holds the Application object for the app. Its onCreate stores the instance and the application
 * context in statics that the rest of the app relies on. On Android O and later it also registers
 * four high-importance notification channels, two with the default notification sound and two
 * silent. Credentials, the push token and the on/off settings live in the private "settings"
 * SharedPreferences and go through small static accessors. The Volley queue is created on the
 * first request, and public static fields carry state between screens.
 */
package ru.galbeto.messages.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import ru.galbeto.messages.BuildConfig;
import ru.galbeto.messages.SearchFragment;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.util.CacheStorage;

/**
 * The application: one Volley queue, the saved credentials and switches, and the state the
 * screens share.
 */
public class AppController extends Application {
    /**
     * Set in onCreate; every preference helper depends on it, so they must not run before the
     * Application is created.
     */
    public static Context appContext;
    public static User user;

    public static boolean stopLoading = false;
    public static boolean savedPasswordIsWrong = false;
    public static boolean stopMessagesPoll = false;
    public static boolean showDialogUpdateAvailable = false;
    public static Integer currentOpenChatOid = 0;

    private static AppController instance;
    /**
     * Changed only by activityResumed and activityPaused.
     */
    private static boolean activityVisible = false;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("messages_sound", "Сообщения", true);
            createNotificationChannel("messages_nosound", "Сообщения без звука", false);
            createNotificationChannel("views_sound", "Просмотры анкеты", true);
            createNotificationChannel("views_nosound", "Просмотры анкеты без звука", false);
        }
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The queue is created lazily on the first request and then reused for every later one.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    private void createNotificationChannel(String id, String name, boolean withSound) {
        // Creating a channel with an existing id does not change its sound, so a sound change
        // needs a new id.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        if (withSound) {
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        } else {
            // Clearing the sound is what makes the "nosound" channels silent.
            channel.setSound(null, null);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // null is stored as "", so every string getter returns "" for both null and unset; apply
        // writes in the background, but later reads see the value at once.
        preferences().edit().putString(key, value == null ? "" : value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getEmail() {
        return preferences().getString("email", "");
    }

    public static void setEmail(String email) {
        putString("email", email);
    }

    public static String getPassword() {
        return preferences().getString("password", "");
    }

    public static void setPassword(String password) {
        putString("password", password);
    }

    /**
     * The push token, kept until logout; taken from Firebase when none is kept.
     */
    public static String getToken() {
        String token = preferences().getString("token", "");
        if (token.equals("")) {
            // On first use the token is fetched from Firebase and cached under "token".
            token = FirebaseInstanceId.getInstance().getToken();
            if (token == null) {
                // A null token from Firebase is returned as "" and not cached, so the next call
                // asks Firebase again.
                return "";
            }
            putString("token", token);
        }
        return token;
    }

    public static void clearToken() {
        // Removing the key makes the next getToken fetch a fresh token from Firebase.
        preferences().edit().remove("token").apply();
    }

    public static Integer versionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null, so the result is
        // false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLoginMultiAvailable() {
        return new CacheStorage(appContext).isLoginMultiAvailable();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view there is no window token, and the keyboard is left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void saveUser(User user) {
        AppController.user = user;
    }

    public static boolean sound() {
        // Sound, vibration, view notices and the version check all default to true until they are
        // set.
        return preferences().getBoolean("sound", true);
    }

    public static void setSound(boolean sound) {
        putBoolean("sound", sound);
    }

    public static boolean vibrate() {
        return preferences().getBoolean("vibrate", true);
    }

    public static void setVibrate(boolean vibrate) {
        putBoolean("vibrate", vibrate);
    }

    public static boolean isUserViewNotify() {
        return preferences().getBoolean("isUserViewNotify", true);
    }

    public static void setUserViewNotify(boolean notify) {
        putBoolean("isUserViewNotify", notify);
    }

    public static boolean needToCheckVersion() {
        return preferences().getBoolean("needToCheckVersion", true);
    }

    public static void setNeedToCheckVersion(boolean check) {
        putBoolean("needToCheckVersion", check);
    }

    /**
     * Forgets the search results and position kept for the search screen.
     */
    public static void clearSearchSettings() {
        SearchFragment.clearGridView();
    }

    public static void setSavedPasswordIsWrong(boolean wrong) {
        savedPasswordIsWrong = wrong;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
