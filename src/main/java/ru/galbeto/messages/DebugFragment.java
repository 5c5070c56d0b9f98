/*
 * Settings and information screen. It has buttons that wipe the local database (one also clears
 * search settings and returns to login), open a forum in a browser, and start an update through
 * the app store, plus switches that read and write AppController preferences. It shows the version
 * name with a fixed build timestamp and memory figures. It also asks the server for the latest
 * version code to decide whether to show the update button or an up-to-date label.
 */
package ru.galbeto.messages;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.LocaleController;
import ru.galbeto.messages.app.UpdateApp;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

public class DebugFragment extends MyFragment {
    /**
     * Carried across recreation under the key showDialog, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private Boolean showDialog = false;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            showDialog = savedInstanceState.getBoolean("showDialog");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (showDialog != null) {
            savedInstanceState.putBoolean("showDialog", showDialog);
        }
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            setIsTopLevel(true);

            View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

            ActionBar actionBar = new ActionBar(getActivity());
            actionBar.setSimpleTitle("Настройки и Информация");
            coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

            Button clear = (Button) rootView.findViewById(R.id.btn_clearAll);

            clear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Full reset: clears the cache database and the search settings, then switches
                    // the activity to login. The cast requires the host activity to be
                    // MainActivity.
                    new CacheStorage(getActivity()).clearDB();
                    AppController.clearSearchSettings();

                    Snackbar.make(coordinatorLayout, "Всё удалено", Snackbar.LENGTH_LONG).show();
                    ((MainActivity)getActivity()).displayLogin();
                }
            });

            Button clearDB = (Button) rootView.findViewById(R.id.btn_clearDB);

            clearDB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clears only the database, so preferences and the login stay.
                    new CacheStorage(getActivity()).clearDB();
                    Snackbar.make(coordinatorLayout, "База очищена", Snackbar.LENGTH_LONG).show();
                }
            });

            TextView version = (TextView) rootView.findViewById(R.id.versionNumber);
            // A fixed epoch-millisecond value, so the same date shows on every run. It is
            // formatted and appended in parentheses after the version name.
            Date myBuildDate = new Date(1554890787989L);
            String buildDate = LocaleController.formatterDayMonthYearTime.format(myBuildDate);

            try {
                String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0)
                    .versionName;

                version.setText(versionName + " (" + buildDate + ")");
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, only a log line is written and the version text is
                // not set.
                Log.e("unseen", "getPackageInfo() error: " + e.toString());
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // availMem is device-wide available memory in bytes. Integer division by 1048576 gives
            // whole MB, for example 3221225472 bytes shows 3072Mb.
            String cache = "Доступно на устройстве: " + (mi.availMem / 1048576L) + "Mb\n";
            // Heap the runtime has reserved minus its free part, that is, heap in use by this app,
            // shown in whole MB.
            long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            // Free heap, shown in KB: 2,097,152 bytes gives 2048Кb.
            Long freeMemory = Runtime.getRuntime().freeMemory();
            cache += "used Memory: " + (used / 1048576L) + "Mb\n";
            cache += "free Memory: " + (freeMemory / 1024L) + "Кb\n";

            ((TextView)rootView.findViewById(R.id.cache)).setText(cache);

            Button forum = (Button) rootView.findViewById(R.id.forum);

            forum.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://groups.google.com/forum/#!forum/sample-group")
                    );

                    // resolveActivity returns null when no app handles the view intent, in which
                    // case startActivity would throw, so a message is shown instead.
                    if (intent.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                        startActivity(intent);
                    }  else {
                        Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            final Button update = (Button) rootView.findViewById(R.id.update);

            update.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UpdateApp updateApp = new UpdateApp(getActivity());

                    try {
                        // An ActivityNotFoundException coming out of updateNow is turned into a
                        // message instead of a crash.
                        updateApp.updateNow("market://details?id=ru.galbeto.messages");
                    } catch (ActivityNotFoundException anfe) {
                        Snackbar.make(coordinatorLayout, "Извините, PlayMarket не найден", Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            Switch sound = (Switch) rootView.findViewById(R.id.sound);
            // Each switch starts from the stored value and writes back on every toggle. The
            // checked state is set before the listener is added, so the initial set writes
            // nothing.
            sound.setChecked(AppController.sound());

            sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppController.setSound(isChecked);
                }
            });

            Switch vibrate = (Switch) rootView.findViewById(R.id.vibrate);
            vibrate.setChecked(AppController.vibrate());

            vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppController.setVibrate(isChecked);
                }
            });

        Switch isUserViewNotify = (Switch) rootView.findViewById(R.id.user_view_notify);
        isUserViewNotify.setChecked(AppController.isUserViewNotify());

        isUserViewNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppController.setUserViewNotify(isChecked);
            }
        });

           Switch needToCheckVersion = (Switch) rootView.findViewById(R.id.update_checker);
           needToCheckVersion.setChecked(AppController.needToCheckVersion());

            needToCheckVersion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppController.setNeedToCheckVersion(isChecked);
                }
            });

            final TextView latestVersionInstalled = (TextView) rootView.findViewById(R.id.latest_version_installed);
            HTTP client = new HTTP();

            // Compares object.latest to the installed version code. A greater value shows the
            // update button, an equal value shows the installed label, and a lower or missing
            // value changes nothing. For example, latest 42 with installed 41 shows the update
            // button.
            client.getLatestVersion(new LoadCallback() {
                @Override
                public void onConnectionError(String message) {}

                @Override
                public void onSuccess(JSONObject response) {
                    // The reply can arrive after the fragment is detached, and then both views are
                    // left alone.
                    if (!isAdded()) return;

                    Integer latest = 0;

                    try {
                        JSONObject object = response.getJSONObject("object");

                        if (object.has("latest")) {
                            latest = object.getInt("latest");

                            if (latest > AppController.versionCode()) {
                                update.setVisibility(View.VISIBLE);
                            } else if (latest.equals(AppController.versionCode())) {
                                latestVersionInstalled.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onError(String error) {

                }
            });


            // Logs only whether a token exists, never its value.
            MyLog.d("current firebase token: " + (FirebaseInstanceId.getInstance().getToken() != null ? "present" : "null"));
            return rootView;
        }
    }
