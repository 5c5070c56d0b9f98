/*
 * Hosts the app's main screen: a navigation drawer with a toolbar, plus one frame whose fragment
 * is swapped for login, contacts, messages, settings and stop screens. Local broadcasts registered
 * between onStart and onStop drive refreshes: folder lists and user info come back through
 * ResultReceiver callbacks and rebuild the drawer menu and header. Global stop codes replace the
 * frame with a blocking screen and set flags in AppController that later gate loading and back
 * navigation. Back-stack handling is shared by displayView, the logout path, notification intents
 * and the toolbar up button, and most of them empty the stack before replacing the frame.
 */
package ru.galbeto.messages;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.NetworkChangeReceiver;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Folder;
import ru.galbeto.messages.model.User;
import ru.galbeto.messages.network.AuthorizedJsonObjectRequest;
import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.ui.dialogs.ExitDialog;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private CharSequence mTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView navigationView;
    private Fragment fragment = null;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set with itemId, groupId and itemName on each drawer click, recording the last selection.
     */
    private Boolean itemClicked = false;
    private int itemId, groupId;
    private String itemName;
    private String fragment_name = "";
    /**
     * Kept only when the activity is recreated; onCreate reads the saved bundle directly.
     */
    private Bundle globalSavedInstanceState;
    /**
     * The last folder list from the cache, saved in onSaveInstanceState so a recreated activity
     * can rebuild the menu without waiting for the cache.
     */
    private List<Folder> folders;
    /**
     * Position of the checked folder in the folders submenu, kept across updateFoldersMenu calls
     * so a rebuilt menu can check it again.
     */
    private Integer checkedItemIndex;
    /**
     * Non-null only between onStart and onStop, so the receiver is registered at most once.
     */
    private NetworkChangeReceiver networkChangeReceiver;
    private User user;
    /**
     * True only while clearBackStack runs its synchronous pop, so anything checking it during
     * those pops can tell they come from a full clear.
     */
    public static Boolean justClearingBackStack = false;

    private IntegerCallback exitCallback = new IntegerCallback() {
        @Override
        public void onSuccess(Integer code) {
            // Maps the exit dialog's result to a logout that keeps or discards the saved password;
            // any other code does nothing.
            if (code.equals(ExitDialog.SAVE_PASSWORD)) {
                logout(true);
            } else if (code.equals(ExitDialog.DONT_SAVE_PASSWORD)) {
                logout(false);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // onStop unregisters the receiver and nulls the field, so each start registers a new one.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);
        }
        // Each registration is paired by name with an unregister in onStop, so the activity gets
        // these broadcasts only while it is started.
        Broadcast.register(updateUserInfoReceiver, "update_user_info");
        Broadcast.register(internetConnectedReceiver, "internet_connected");
        Broadcast.register(updateFoldersReceiver, "update_folders");
        Broadcast.register(globalStopReceiver, "intent_global_stop");

        // Refreshes only when loading has not been stopped, the saved password has not been
        // rejected, and a password is stored.
        if (!AppController.stopLoading && !AppController.savedPasswordIsWrong && !AppController.getPassword().equals("")) {
            Broadcast.updateFolders();
            Broadcast.updateUserInfo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("unseen", "onStop() MainActivity. unregistering receivers");
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
        Broadcast.unregister(updateUserInfoReceiver, "update_user_info");
        Broadcast.unregister(internetConnectedReceiver, "internet_connected");
        Broadcast.unregister(updateFoldersReceiver, "update_folders");
        Broadcast.unregister(globalStopReceiver, "intent_global_stop");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d("MainActivity onCreate()");

        // A non-null bundle means recreation, for example after rotation.
        if (savedInstanceState != null) {
            globalSavedInstanceState = savedInstanceState;
        }

        setContentView(R.layout.activity_main);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        drawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A non-empty stored password counts as logged in; the token is not checked here.
        Boolean authorized = false;
        if (!AppController.getPassword().equals("")) {
            authorized = true;
        }

        if (savedInstanceState == null) {
            if (authorized) {
                // Passes position 0, so once the cached folders arrive the first folder in the
                // submenu is checked.
                updateFoldersMenu(0);
                Broadcast.updateUserInfo();
                if (AppController.needToCheckVersion()) {
                    checkLatestVersion();
                }
            }
        } else {
            Log.d("unseen", "savedInstanceState != null");

            // Restores the user and folders written by onSaveInstanceState. If the header never
            // got a user, both can be null, and setNavigationViewHeader and populateFoldersMenu
            // then return without changes.
            user = savedInstanceState.getParcelable("user");
            folders = savedInstanceState.getParcelableArrayList("folders");

            setNavigationViewHeader(user);
            populateFoldersMenu(folders);
        }

        if (savedInstanceState != null) {
            // The fragment manager brings back a dialog that was open before recreation; it is
            // handed this instance's callback so its choice still reaches logout here.
            ExitDialog exitDialog = (ExitDialog) getSupportFragmentManager().findFragmentByTag("fragment_exit_dialog");
            if (exitDialog != null) {
                exitDialog.setCallback(exitCallback);
            }
        }

        if (!authorized) {
            MyLog.d("!authorized displayView(null, null, null)");
            // Shows a login screen, but displayView does nothing here when the back stack is not
            // empty.
            displayView(null, null, null);
        } else {
            MyLog.d("authorized MainActivity");
            if (savedInstanceState == null) {
                MyLog.d("savedInstanceState exists MainActivity");
                // On a first launch when logged in, this opens contacts for folder id 1 with no
                // folder name.
                displayView(R.id.group_contacts, 1, null);
            }
        }
    }

    /**
     * A newer version on the server makes the screens offer the update.
     */
    private void checkLatestVersion() {
        // The flag is raised only when the server's latest code is greater than the installed one.
        // A missing "object" skips it, and a missing "latest" reads as 0 and so never raises it.
        // Errors are ignored, so a failed check leaves the flag as it was.
        new HTTP().getLatestVersion(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject object = response.optJSONObject("object");
                if (object != null && object.optInt("latest") > AppController.versionCode()) {
                    AppController.showDialogUpdateAvailable = true;
                }
            }

            @Override
            public void onError(String descr) {
            }

            @Override
            public void onConnectionError(String title) {
            }
        });
    }

    private BroadcastReceiver globalStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentManager manager = getSupportFragmentManager();

            // The getIntExtra default of 0 is compared against each stop code below.
            if (manager == null) {
                return;
            }

            Integer code = intent.getIntExtra("code", 0);

            Log.d("unseen2", "code:" + code);

            // A rejected saved password clears the whole back stack and is committed without a
            // back-stack entry, so back cannot return to the screens behind it.
            if (code.equals(AuthorizedJsonObjectRequest.CODE_AUTH_FAILED)) {
                fragment_name = "fragment_saved_password_is_wrong";
                Fragment stopFragment = new SavedPasswordIsWrongFragment();
                AppController.setSavedPasswordIsWrong(true);
                clearBackStack();

                manager.beginTransaction()
                        .replace(R.id.frame_container, stopFragment, fragment_name)
                        .commit();
            } else if (code.equals(AuthorizedJsonObjectRequest.CODE_SERVER_OVERLOADED)) {
                // stopLoading is already set by an earlier stop, so only the first overload or
                // version stop is shown. onBackPressed then moves the task to the background
                // instead of popping.
                if (AppController.stopLoading) {
                    return;
                }

                fragment_name = "fragment_server_overloaded";
                Fragment stopFragment = new ServerOverloadedFragment();
                AppController.stopLoading = true;
                manager.beginTransaction()
                        .replace(R.id.frame_container, stopFragment, fragment_name)
                        .addToBackStack(null)
                        .commit();
            } else if (code.equals(AuthorizedJsonObjectRequest.CODE_UNSUPPORTED_VERSION)) {
                if (AppController.stopLoading) {
                    return;
                }

                fragment_name = "fragment_unsupported_version";
                Fragment stopFragment = new UnsupportedVersionFragment();
                AppController.stopLoading = true;
                manager.beginTransaction()
                        .replace(R.id.frame_container, stopFragment, fragment_name)
                        .addToBackStack(null)
                        .commit();
            } else if (code.equals(AuthorizedJsonObjectRequest.CODE_EMAIL_NOT_CONFIRMED)) {
                MyLog.d("CODE_EMAIL_NOT_CONFIRMED start");
                fragment_name = "fragment_registration_success";
                Fragment stopFragment = new RegistrationEmailConfirmFragment();
                AppController.stopLoading = true;

                // Pending transactions are applied first because commitNow runs at once outside
                // the queue, and a queued replace could otherwise land after this screen and cover
                // it.
                manager.executePendingTransactions();

                manager.beginTransaction()
                        .replace(R.id.frame_container, stopFragment, fragment_name)
                        .commitNow();

                MyLog.d("CODE_EMAIL_NOT_CONFIRMED done");
            }
        }
    };

    private BroadcastReceiver internetConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retries messages whose earlier send failed, once the connection returns.
            CacheStorage cs = new CacheStorage(AppController.appContext);
            cs.sendFailedMessagesWrapper();
        }
    };

    private BroadcastReceiver updateFoldersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // null means no position is forced; updateFoldersMenu keeps whichever folder was
            // checked before.
            MainActivity.this.updateFoldersMenu(null);
        }
    };

    private BroadcastReceiver updateUserInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CacheStorage cs = new CacheStorage(AppController.appContext);
            cs.getUserInfo(new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    // Codes 1 and 2 both carry a user in the bundle; any other code only logs.
                    if (resultCode == 1 || resultCode == 2) {
                        User user = resultData.getParcelable("user");
                        setNavigationViewHeader(user);
                        setUserViews(user.getViews24hours(), user.getViews30days());
                    } else {
                        Log.e("unseen", "failed to getUserInfo()");
                    }
                }
            });
        }
    };

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        itemClicked = true;
        itemId = item.getItemId();
        groupId = item.getGroupId();
        itemName = item.getTitle().toString();

        Log.d("unseen", "id clicked: " + itemId);

        // Items in different submenus are not unchecked by the group's exclusive mode, so every
        // submenu item is unchecked by hand before the tapped one is checked. Top-level items
        // without a submenu are not touched.
        Menu menu = navigationView.getMenu();
        Integer size = menu.size();
        for (int i = 0; i < size; i++) {
            Menu submenu = menu.getItem(i).getSubMenu();
            if (submenu != null) {
                Integer submenuSize = submenu.size();
                for (int j = 0; j < submenuSize; j++) {
                    MenuItem smItem = submenu.getItem(j);
                    if (smItem.isChecked()) {
                        smItem.setChecked(false);
                        Log.d("unseen", "clearing checked status from: " + smItem.toString());
                    }
                }
            }
        }
        item.setChecked(true);

        if (itemId == R.id.nav_logout) {
            // Any exit dialog already showing is removed first so the tag matches one dialog. The
            // drawer stays open while the dialog shows.
            FragmentManager manager = getSupportFragmentManager();
            Fragment prev = manager.findFragmentByTag("fragment_exit_dialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commit();
            }

            ExitDialog mydialog = new ExitDialog();
            mydialog.setCallback(exitCallback);

            mydialog.show(manager, "fragment_exit_dialog");
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            displayView(groupId, itemId, itemName);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("unseen", "in MainActivity: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    public void displayView(Integer groupId, Integer viewId, String title) {
        // The placeholder tag is used only if no branch below sets a name.
        fragment_name = "SOME";
        Bundle bundle = new Bundle();

        if (groupId == null) {
            // A login screen is never pushed over existing back-stack entries.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                return;
            }

            // fragment is a field, so a login fragment set earlier, for example by logout, is
            // reused rather than created again.
            if (fragment == null) {
                if (AppController.isLoginMultiAvailable()) {
                    fragment_name = "fragment_login_multi_screen";
                    fragment = new LoginMultiScreenFragment();
                } else {
                    fragment_name = "fragment_login_screen";
                    fragment = new LoginScreenFragment();
                }
            }
        } else if (groupId == R.id.group_contacts) {
            // viewId is the folder id that populateFoldersMenu gives each folder's menu item, and
            // title is that item's label.
            bundle.putInt("folder", viewId);
            bundle.putString("folderName", title);
            fragment_name = "fragment_contacts";
            fragment = new ContactsFragment();
            fragment.setArguments(bundle);
        } else if (groupId == R.id.group_settings) {
            if (viewId == R.id.nav_settings) {
                fragment_name = "fragment_settings";
                fragment = new DebugFragment();
            }
        } else if (groupId == R.id.group_main) {
            if (viewId == R.id.nav_views) {
                // Static state in UserViewsFragment is reset before a fresh instance is shown.
                UserViewsFragment.clear();
                fragment_name = "fragment_user_views";
                fragment = new UserViewsFragment();
            } else if (viewId == R.id.nav_search) {
                fragment_name = "fragment_search";
                fragment = new SearchFragment();
            } else if (viewId == R.id.nav_account) {
                fragment_name = "fragment_account";
                fragment = new AccountFragment();
            }
        }

        if (fragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            // The back stack is emptied first, and the replace below adds no entry, so every
            // drawer screen becomes the new root.
            clearBackStack();

            manager.beginTransaction()
                    .replace(R.id.frame_container, fragment, fragment_name)
                    .commit();
        }
    }

    public void clearBackStack() {
        justClearingBackStack = true;
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // popBackStackImmediate with a null name and INCLUSIVE pops every entry synchronously,
            // so the flag reset below happens only after all pops have run.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        justClearingBackStack = false;
    }

    public void displayLogin() {
        if (AppController.isLoginMultiAvailable()) {
            fragment_name = "fragment_login_multi_screen";
            fragment = new LoginMultiScreenFragment();
        } else {
            fragment_name = "fragment_login_screen";
            fragment = new LoginScreenFragment();
        }

        FragmentManager manager = getSupportFragmentManager();
        // Popping inclusive to the first entry's id empties the whole stack.
        // executePendingTransactions applies that pop before the replace, so the login screen
        // becomes the only screen.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            manager.executePendingTransactions();
        }

        manager.beginTransaction()
                .replace(R.id.frame_container, fragment, fragment_name)
                .commit();
    }

    public void logout(Boolean savePassword) {
        if (savePassword) {
            Log.d("unseen", "checkbox - save");
        } else {
            Log.d("unseen", "checkbox - don't save");
        }

        clearCheckedLogoutItem();

        HTTP http = new HTTP();
        // The Handler is created on the calling thread and the receiver posts its result there, so
        // this clearing runs after logout returns. logoutUser below therefore still reads the
        // stored email and password.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                AppController.clearToken();
                AppController.setEmail("");
                AppController.setPassword("");
            }
        };
        http.logout(resultReceiver);

        CacheStorage cs = new CacheStorage(AppController.appContext);
        // savePassword decides whether the cache keeps the credentials passed here.
        cs.logoutUser(savePassword, AppController.getEmail(), AppController.getPassword());

        // The same login choice and back-stack emptying as displayLogin.
        if (AppController.isLoginMultiAvailable()) {
            fragment_name = "fragment_login_multi_screen";
            fragment = new LoginMultiScreenFragment();
        } else {
            fragment_name = "fragment_login_screen";
            fragment = new LoginScreenFragment();
        }

        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            manager.executePendingTransactions();
        }

        manager.beginTransaction()
                .replace(R.id.frame_container, fragment, fragment_name)
                .commit();
    }

    @Override
    public void setTitle(CharSequence title) {
        Log.d("unread", "setTitle()");
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // folders is stored as an ArrayList so the bundle can hold it.
        savedInstance.putParcelableArrayList("folders", (ArrayList<Folder>) folders);

        NavigationView view = (NavigationView) findViewById(R.id.nav_view);
        // The header's tag holds the user set by setNavigationViewHeader; before that it is null
        // and null is stored.
        View headerView = view.getHeaderView(0);
        if (headerView != null) {
            savedInstance.putParcelable("user", (User) headerView.getTag());
        }

        super.onSaveInstanceState(savedInstance);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("unseen", "onNewIntent()");

        String source = intent.getStringExtra("source");
        // Missing extras read as 0, and a missing source becomes empty so it falls to the unknown
        // branch.
        Integer contactOid = intent.getIntExtra("contactOid", 0);
        Integer contactId = intent.getIntExtra("contactId", 0);
        if (source == null) {
            source = "";
        }

        FragmentManager fragmentManager;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        fragmentManager = getSupportFragmentManager();

        if (source.equals("NOTIFICATION")) {
            // The notification is cancelled by its tag and the contact's oid, so only that
            // contact's notification is removed.
            notificationManager.cancel("NOTIFICATION", contactOid);
            Bundle bundle = new Bundle();
            bundle.putInt("contactOid", contactOid);
            bundle.putInt("contactId", contactId);

            Integer backStack = fragmentManager.getBackStackEntryCount();

            // The back-stack entry name matches the fragment tag, so the top entry leads to the
            // fragment on top. If it already shows this contact, nothing is pushed; a different
            // contact gets a new MessagesFragment on top of the stack.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                FragmentManager.BackStackEntry lastEntry = fragmentManager.getBackStackEntryAt(backStack - 1);
                Fragment last = fragmentManager.findFragmentByTag(lastEntry.getName());
                if (last instanceof MessagesFragment) {
                    if (((MessagesFragment) last).getContactOid().equals(contactOid)) {
                        return;
                    }
                }
            }
            Fragment selectedFragment = new MessagesFragment();
            selectedFragment.setArguments(bundle);

            if (fragmentManager != null) {
                fragmentManager.beginTransaction().replace(R.id.frame_container, selectedFragment, "fragment_messages").addToBackStack("fragment_messages").commit();
            }
        } else if (source.equals("NOTIFICATION_USER_VIEW")) {
            notificationManager.cancel("NOTIFICATION_USER_VIEW", contactOid);
            Bundle bundle = new Bundle();
            bundle.putInt("contactOid", contactOid);
            // The profile opened from a view notification always shows its send button.
            bundle.putBoolean("showSendButton", true);

            Integer backStack = fragmentManager.getBackStackEntryCount();

            // The same check as for messages: the same contact's profile is not opened twice in a
            // row.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                FragmentManager.BackStackEntry lastEntry = fragmentManager.getBackStackEntryAt(backStack - 1);
                Fragment last = fragmentManager.findFragmentByTag(lastEntry.getName());
                if (last instanceof AnketaFragment) {
                    if (((AnketaFragment) last).getContactOid().equals(contactOid)) {
                        return;
                    }
                }
            }
            Fragment selectedFragment = new AnketaFragment();

            selectedFragment.setArguments(bundle);
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().replace(R.id.frame_container, selectedFragment, "fragment_anketa").addToBackStack("fragment_anketa").commit();
            }
        } else {
            Log.d("unseen", "unknown intent");
        }

        // The extras are removed so a redelivered intent does not open the same screen again.
        intent.removeExtra("contactId");
        intent.removeExtra("contactOid");
        intent.removeExtra("source");
    }

    @Override
    public void onBackPressed() {
        // Once a stop screen is up, back hides the app instead of leaving the stop screen.
        if (AppController.stopLoading) {
            Log.d("unseen2", "onBackPressed()");
            moveTaskToBack(true);
        } else {
            Log.d("unseen2", "onBackPressed()");
            FragmentManager manager = MainActivity.this.getSupportFragmentManager();
            // With an empty stack the default behaviour finishes the activity.
            if (manager.getBackStackEntryCount() > 0) {
                MainActivity.this.backBehavior();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void backBehavior() {
        FragmentManager manager = getSupportFragmentManager();
        Integer backStackEntryCount = manager.getBackStackEntryCount();

        String stackEntryName = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();

        Log.d("unseen2", "total backstack:" + backStackEntryCount);

        // A no-internet screen on top is skipped along with the entry below it. With entries [A,
        // B, no_internet], count 3 gives index 1, and popping B inclusive leaves A. With only the
        // no-internet entry, the index is -1 and one plain pop is done.
        if (stackEntryName != null && stackEntryName.equals("fragment_no_internet")) {
            Integer jumpToIndex = backStackEntryCount - 2;
            Log.e("unseen2", "backStackEntryCount:" + backStackEntryCount);
            if (jumpToIndex >= 0) {
                Log.e("unseen2", "jumpToIndex: " + jumpToIndex);
                manager.popBackStack(manager.getBackStackEntryAt(jumpToIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                Log.e("unseen2", "out of index in backstack");
                manager.popBackStack();
            }
        } else {
            manager.popBackStack();
        }
    }


    /**
     * Pops back to the newest entry named name, leaving that entry on top because the flag is 0.
     * With [list, messages, anketa] and name "messages", only anketa is removed. An unknown name
     * or an empty stack changes nothing.
     */
    public void popBackStack(String name) {
        FragmentManager manager = getSupportFragmentManager();

        int backStackCount = manager.getBackStackEntryCount();

        if (backStackCount == 0) {
            return;
        }

        for (int i = backStackCount - 1; i >= 0; i--) {
            String currentBackStackName = manager.getBackStackEntryAt(i).getName();
            if (currentBackStackName != null && name.equals(currentBackStackName)) {
                int fragmentId = manager.getBackStackEntryAt(i).getId();
                manager.popBackStack(fragmentId, 0);
                return;
            }
        }
    }

    public void hideNoInternetBar() {
        RelativeLayout bar = (RelativeLayout) findViewById(R.id.no_internet_footer);
        bar.setVisibility(View.GONE);
    }

    public void setBackButton() {
        // Swaps the drawer icon for an up arrow. The listener set below handles taps only while
        // the drawer indicator is off.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.d("unseen", "setBackButton()");

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with back-stack entries pops through backBehavior and restores the drawer
                // icon. With an empty stack the arrow stays and nothing happens.
                if (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    backBehavior();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    Log.d("unseen", "nowhere to go...");
                }
            }
        });
    }

    public void setHomeButton() {
        // Undoes setBackButton without popping anything.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    private void updateFoldersMenu(final Integer menuItemId) {
        // Called from a broadcast receiver, so it checks for a view that has not been set up.
        if (navigationView == null) {
            Log.d("unseen", "Skip rebuildFolders(), cause navigationView is lost");
            return;
        }
        Menu menu = navigationView.getMenu();
        MenuItem foldersRoot = menu.findItem(R.id.folders);
        SubMenu foldersSubMenu = foldersRoot.getSubMenu();
        MenuItem menuItem;

        // The checked position is read before the rebuild, because populateFoldersMenu clears the
        // submenu and drops every checked state.
        for (int i = 0; i < foldersSubMenu.size(); i++) {
            menuItem = foldersSubMenu.getItem(i);
            if (menuItem.isChecked()) {
                checkedItemIndex = i;
                break;
            }
        }

        CacheStorage cs = new CacheStorage(this);
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.w("unseen", "getFolders() ... going to put folders");
                // Runs on this thread's Handler after the cache answers, so folders and the menu
                // are updated together.
                folders = resultData.getParcelableArrayList("folders");
                populateFoldersMenu(folders);

                // checkedItemIndex is kept across calls. If the folder list shrank, this index can
                // exceed the new size; it is then left unchecked.
                if (checkedItemIndex != null && checkedItemIndex < navigationView.getMenu().findItem(R.id.folders).getSubMenu().size()) {
                    MenuItem checkedMenuItem = navigationView.getMenu().findItem(R.id.folders).getSubMenu().getItem(checkedItemIndex);
                    checkedMenuItem.setChecked(true);
                }
                // menuItemId is used as a submenu position, not a menu id: onCreate's 0 checks the
                // first folder. A position past the end is ignored.
                if (menuItemId != null) {
                    try {
                        MenuItem checkedMenuItem = navigationView.getMenu().findItem(R.id.folders).getSubMenu().getItem(menuItemId);
                        checkedMenuItem.setChecked(true);
                    } catch (IndexOutOfBoundsException e) {
                        // folder not found O_o
                    }
                }
            }
        };
        cs.getFolders(resultReceiver);
    }

    private void populateFoldersMenu(List<Folder> folders) {
        // An empty or null list leaves the previous menu in place instead of clearing it.
        if (folders == null || folders.size() <= 0) {
            return;
        }

        MenuItem menuItem;
        Menu menu = navigationView.getMenu();
        // The folders entry is expected to be the first menu item here, while updateFoldersMenu
        // finds it by id.
        MenuItem foldersRoot = menu.getItem(0);
        SubMenu foldersSubMenu = foldersRoot.getSubMenu();
        foldersSubMenu.clear();

        for (int i = 0; i < folders.size(); i++) {
            Folder folder = folders.get(i);
            int icon = R.drawable.ic_folder_black_24dp;
            String name;

            // A few special folder ids get fixed labels and icons; any other folder shows its own
            // name with the plain folder icon.
            switch (folder.getId()) {
                case -3:
                    name = "Черный список";
                    icon = R.drawable.ic_block_black_24dp;
                    break;
                case -4:
                    name = "Удаленные";
                    icon = R.drawable.ic_delete_black_24dp;
                    break;
                case 2:
                    name = "Избранные";
                    icon = R.drawable.ic_favorite_black_24dp;
                    break;
                case 5:
                    name = "Администрация";
                    icon = R.drawable.ic_support_black_24dp;
                    break;
                case 1:
                    name = "Общая папка";
                    break;
                default:
                    name = folder.getFolderName();
            }

            // The folder id becomes the item id and the list position the order, so displayView
            // later gets the folder id as viewId.
            menuItem = foldersSubMenu.add(R.id.group_contacts, folder.getId(), i, name);
            menuItem.setIcon(icon);
            menuItem.setChecked(false);

            menuItem.setActionView(R.layout.unread_messages);
            TextView unreadMessages = (TextView) menuItem.getActionView().findViewById(R.id.unread_messages);
            // A count is shown only when it is positive and the folder id is positive; otherwise
            // the badge view keeps its visibility from the layout.
            if (folder.getUnreadMessages() > 0 && folder.getId() > 0) {
                unreadMessages.setText(folder.getUnreadMessages().toString());
                unreadMessages.setVisibility(View.VISIBLE);
            }
        }
        // Exclusive checking lets only one folder in the group be checked at a time.
        menu.getItem(0).getSubMenu().setGroupCheckable(R.id.group_contacts, true, true);
        navigationView.postInvalidate();
    }

    public void setUserViews(Integer views24hours, Integer views30days) {
        MenuItem menuItem;
        Menu menu = navigationView.getMenu();
        menuItem = menu.findItem(R.id.nav_views);
        menuItem.setActionView(R.layout.unread_messages);
        TextView counter = (TextView) menuItem.getActionView().findViewById(R.id.unread_messages);
        // Shows both counts as one string; for example 5 and 120 give "5/120".
        counter.setText(views24hours.toString() + "/" + views30days.toString());
        counter.setVisibility(View.VISIBLE);
    }

    public void setNavigationViewHeader(User user) {
        if (user == null) {
            return;
        }
        if (MainActivity.this == null) {
            return;
        }

        NavigationView view = (NavigationView) findViewById(R.id.nav_view);
        View headerView = view.getHeaderView(0);
        // The tag keeps the user for onSaveInstanceState.
        headerView.setTag(user);

        // The user's name and unread count share one line, for example "Name / 3".
        TextView money = (TextView) headerView.findViewById(R.id.user_balance);
        money.setText("на счету " + user.getBalance() + " монет");

        TextView userName = (TextView) headerView.findViewById(R.id.user_name);
        userName.setText(user.getName() + " / " + user.getUnreadMessages());

        ImageView avatar = (ImageView) headerView.findViewById(R.id.user_pic);

        // The last-edited value is the cache signature, so a changed avatar is downloaded again
        // while an unchanged one comes from the cache.
        Glide.with(getApplicationContext()).
                load(user.getThumbnailUrl()).
                signature(new StringSignature(user.getLastEdited().toString())).
                transform(new GlideCircleTransform(MainActivity.this)).
                into(avatar);

        // The unread value is a string that is parsed here; a missing or empty one leaves the
        // badge as it is. A badge failure on launchers without support is ignored.
        if (user.getUnreadMessages() != null && !user.getUnreadMessages().isEmpty()) {
            // For example "7" sets the launcher badge to 7.
            int unreadMessages = Integer.parseInt(user.getUnreadMessages());

            try {
                ShortcutBadger.applyCountOrThrow(AppController.appContext, unreadMessages);
            } catch (ShortcutBadgeException e) {
                // simple ignoring
            }
        } else {
            Log.e("unseen", "getUnreadMessages() is null!");
        }
    }

    /**
     * Unchecks logout after the exit dialog, since onNavigationItemSelected checked it on tap.
     */
    public void clearCheckedLogoutItem() {
        if (navigationView == null) {
            return;
        }

        MenuItem menuItem;
        Menu menu = navigationView.getMenu();
        menuItem = menu.findItem(R.id.nav_logout);
        if (menuItem != null) {
            menuItem.setChecked(false);
        }
    }

    /**
     * Checks a drawer item by its menu id; null or an id with no item does nothing. Other checked
     * items are not cleared here.
     */
    public void checkItem(Integer menuItemId) {
        MyLog.d("checkItem():" + menuItemId);
        if (menuItemId == null) {
            return;
        }

        MenuItem menuItem;
        Menu menu = navigationView.getMenu();
        menuItem = menu.findItem(menuItemId);

        if (menuItem != null) {
            menuItem.setChecked(true);
            MyLog.d("setChecked():" + menuItemId);
        } else {
            MyLog.d("menuItem is Null");
        }
    }
}
