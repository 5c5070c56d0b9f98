/*
 * Shows the saved accounts cached on the device as a list and signs the user in to one of them, or
 * leads on to the single login screen, registration or external help pages. onCreateView fills the
 * adapter from CacheStorage and wires the clicks. A row tap goes to auth, which either sends the
 * request through HTTP with a stored or typed password, or first opens a password dialog whose
 * answer calls auth again. On success the credentials are saved and the screen is replaced by
 * contacts. On an error the form is shown again. The email and password fields carry the
 * credentials from auth to its success callback.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.LoginMultiAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.AuthCallback;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.StringCallback;
import ru.galbeto.messages.interfaces.LoginMultiCallback;
import ru.galbeto.messages.interfaces.LoginMultiClickListener;
import ru.galbeto.messages.model.LoginMultiUser;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.ui.dialogs.EnterUserPasswordDialog;
import ru.galbeto.messages.ui.dialogs.ManageCreditsDialog;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

public class LoginMultiScreenFragment extends MyFragment {

    public static final String PREFS_NAME = "DatingRuPrefs";
    public static final String KEY_MULTI  = "MULTI";

    /**
     * A new HTTP instance is made on each auth attempt and replaces the previous reference.
     */
    private HTTP client;

    private LoginMultiAdapter adapter;
    private RecyclerView logins;

    /**
     * Set by auth just before the request and read by onSuccess to save them, so they hold
     * whatever the most recent auth call set.
     */
    private String email = "";
    private String password = "";
    /**
     * Stays null when onCreateView returns early; hideMainWindow and showMainWindow check for
     * that.
     */
    public  View rootView;

    /**
     * Taken from the activity and used as the host for every snackbar on this screen.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Locked while this screen is shown and unlocked only after a successful sign-in.
     */
    private DrawerLayout drawerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With this flag set no view is built and none of the setup below runs, so adapter stays
        // null; auth and manageDialog return early in that case.
        if (MainActivity.justClearingBackStack) {

            return null;
        }

        // The returned token is discarded here; auth reads it again when it sends the request.
        FirebaseInstanceId.getInstance().getToken();

        Log.d("unseen", "LoginMultiScreen onCreateView()");

        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The hidden action bar and locked drawer are restored only in auth's onSuccess, not on
        // errors.
        drawerLayout = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
        UiHelper.drawerLock(drawerLayout);

        rootView = inflater.inflate(R.layout.fragment_login_multi, container, false);

        // After recreation, dialogs left open are found by the same tags that manageDialog and
        // enterUserPasswordDialog use and are dismissed.
        if (savedInstanceState != null) {

            DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("fragment_enter_user_password_dialog");

            if (fragment != null) {
                fragment.dismiss();
            }

            fragment = (DialogFragment) getFragmentManager().findFragmentByTag("fragment_manage_multi_user_dialog");

            if (fragment != null) {
                fragment.dismiss();
            }
        }


        logins = (RecyclerView) rootView.findViewById(R.id.logins);

        // Инициализация разделителей между строками в списке учетных записей
        DividerItemDecoration divider = new DividerItemDecoration(logins.getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.login_multi_divider));

        logins.addItemDecoration(divider);

        // Инициализация списка
        adapter = new LoginMultiAdapter(R.layout.list_row_login_multi_selector, new LoginMultiClickListener() {

            // A row tap passes a null password, so auth uses the stored password or asks for one.
            @Override
            public void onRowClicked(int pos) {

                auth(pos, null);
            }

            // The row's action button opens the management dialog for that account.
            @Override
            public void onActionClicked(int pos) {

                manageDialog(pos);
            }
        });

        logins.setAdapter(adapter);

        // читаем список учетных записей пользователя из кэша
        new CacheStorage(AppController.appContext).loadLoginMultiUsers(new LoginMultiCallback() {

            @Override
            public void onLoad(ArrayList<LoginMultiUser> users) {

                adapter.fill(users);
                adapter.notifyDataSetChanged();

                // For 1 to 3 accounts the list height is fixed to count × row height, e.g. 2
                // accounts give 2 × login_multi_row_height. With 0 or more than 3, the height from
                // the layout is kept.
                if ((adapter.getItemCount() > 0) && (adapter.getItemCount() <= 3)) {

                    logins.getLayoutParams().height = adapter.getItemCount() * (int) LoginMultiScreenFragment.this.getResources().getDimension(R.dimen.login_multi_row_height);
                }
            }
        });

        Button addLogin = (Button)rootView.findViewById(R.id.add_login);

        addLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Replaced without addToBackStack, so Back from the login screen does not return
                // here, unlike the registration link below.
                LoginScreenFragment fragment = new LoginScreenFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, "fragment_login_screen").commit();
            }
        });

        TextView regLink = (TextView)rootView.findViewById(R.id.regLink);

        regLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                RegistrationFragment fragment = new RegistrationFragment();
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, "fragment_registration").addToBackStack("fragment_registration").commit();
            }
        });

        TextView passwordLink = (TextView)rootView.findViewById(R.id.passwordLink);

        passwordLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/password.php"));

                // Checking resolveActivity first avoids an ActivityNotFoundException when no app
                // can open the link; a snackbar is shown instead.
                if (intent.resolveActivity(AppController.appContext.getPackageManager()) != null) {

                    startActivity(intent);

                } else {

                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        TextView policyLink = (TextView)rootView.findViewById(R.id.policyLink);

        policyLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/policy.php"));

                if (intent.resolveActivity(AppController.appContext.getPackageManager()) != null) {

                    startActivity(intent);

                } else {

                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Only delegates; email, password and the list are not saved here, the list being reloaded
     * from the cache in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Picks the password in this order: a non-empty entered password, else the stored one.
     * Examples: entered "abc" uses "abc"; entered "" uses the stored password, even if that is "";
     * null with stored "x" uses "x"; null with stored "" opens the password dialog instead of
     * sending anything.
     */
    private void auth(int position, String enteredPassword) {

        if (adapter == null) {

            return;
        }

        // The position comes from the adapter's click or from a dialog opened for that row.
        final LoginMultiUser loginMulti = adapter.getLoginMulti(position);

        if ((enteredPassword != null) || (loginMulti.getPassword().length() != 0)) {

            email = loginMulti.getEmail();

            if (enteredPassword != null) {

                if (enteredPassword.length() > 0) {

                    password = enteredPassword;

                } else {

                    password = loginMulti.getPassword();
                }
            }
            else {

                password = loginMulti.getPassword();
            }

            // Перехват callback
            client = new HTTP();
            // The application context is passed rather than the activity.
            client.setContext(getActivity().getApplicationContext());
            client.setCallback(new AuthCallback() {
                // Ошибки нет
                @Override
                public void onSuccess(JSONObject json) {

                    MyLog.d("onSuccess() auth");

                    // A successful answer clears the flag marking the saved password as wrong.
                    AppController.setSavedPasswordIsWrong(false);

                    String name     = null;
                    String thumbUrl = null;

                    try {

                        JSONObject object = json.getJSONObject("object");
                        // Both fields are optional. If "object" is missing or malformed, the
                        // exception is only logged; a missing name is saved as the email and a
                        // missing thumbnail as "", as on the single login screen.
                        name = object.has("name") ? object.getString("name") : null;
                        thumbUrl = object.has("thumbnail_url") ? object.getString("thumbnail_url") : null;

                    } catch (JSONException e) {

                        Log.d("unseen", "login ex: " + e.toString());
                    }

                    // Fallbacks: no name saves the email as the display name, no thumbnail saves
                    // an empty URL.
                    if (name == null) name = email;
                    if (thumbUrl == null) thumbUrl = "";

                    // Credentials are saved before the isAdded check, so a sign-in that completes
                    // after the user left this screen is still stored.
                    new CacheStorage(AppController.appContext).saveEmailPassword(name, thumbUrl, email, password);

                    MyLog.d("email/passwd saved");

                    // If the fragment is detached, no navigation happens; the broadcasts below are
                    // also skipped.
                    if (!isAdded()) {

                        MyLog.d("onSuccess() auth but already lost");

                        return;
                    }

                    FragmentManager fragmentManager = getFragmentManager();
                    ContactsFragment fragment = new ContactsFragment();

                    Broadcast.updateUserInfo();
                    Broadcast.updateFolders();

                    // getFragmentManager() can return null. In that case the screen stays as it
                    // is, although the user info and folder broadcasts have already been sent.
                    // The answer can come after the activity saved its state (sent to the
                    // background); the switch is made all the same.
                    if (fragmentManager != null) {

                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();

                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                        UiHelper.drawerUnlock(drawerLayout);
                    }
                }

                // Ошибка на уровне сервера
                @Override
                public void onError(JSONObject json) {

                    // Any server-level error is shown to the user as a wrong email or password,
                    // whatever the JSON says.
                    if (!isAdded()) {

                        return;
                    }

                    // Reverses hideMainWindow so the user can choose another account or try again.
                    showMainWindow(rootView);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

                    dialogBuilder.setTitle("Неправильный email/пароль");
                    dialogBuilder.setMessage("Похоже, что вы ошиблись при вводе. Проверьте email и пароль и попробуйте еще раз.");
                    dialogBuilder.setPositiveButton("OK", null);
                    dialogBuilder.show();
                }

                @Override
                public void onConnectionError(String error) {

                    if (!isAdded()) {

                        return;
                    }

                    // The error text from the callback is not shown; the snackbar always uses the
                    // no-internet message.
                    showMainWindow(rootView);

                    Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                }
            });

            // Запрос к серверу
            hideMainWindow(rootView);

            // The form is hidden just before this call; it comes back only through onError or
            // onConnectionError, because on success the screen is replaced.
            client.auth(email, password, FirebaseInstanceId.getInstance().getToken());

        } else {

            // The dialog's answer calls auth again with a non-null password, so this branch is not
            // reached twice for one tap.
            enterUserPasswordDialog(position);
        }
    }

    /**
     * Opens the management dialog for the account at position; its callback edits the cache and
     * the list to match.
     */
    private void manageDialog(int position) {

        if (adapter == null) {

            return;
        }

        final LoginMultiUser loginMultiUser = adapter.getLoginMulti(position);

        FragmentManager fragmentManager = getFragmentManager();

        // Any earlier dialog with this tag is removed first so two do not stack; commit()
        // schedules the removal rather than running it at once.
        Fragment fragment = fragmentManager.findFragmentByTag("fragment_manage_multi_user_dialog");

        if (fragment != null) {

            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        ManageCreditsDialog dialog = new ManageCreditsDialog();
        dialog.setLoginMultiUser(loginMultiUser);
        dialog.setCallback(new IntegerCallback() {
            @Override
            public void onSuccess(Integer action) {

                // Deleting an account removes it from the cache and the list, then resizes the
                // list. E.g. 4 → 3 accounts sets the height to 3 rows; 5 → 4 keeps the previous
                // height. At 0 the activity shows the login screen and returns before notifying
                // the adapter.
                if (action.equals(ManageCreditsDialog.DELETE_CREDITS)) {

                    new CacheStorage(AppController.appContext).deleteUser(loginMultiUser.getEmail());

                    adapter.remove(position);

                    if ((adapter.getItemCount() > 0) && (adapter.getItemCount() <= 3)) {

                        logins.getLayoutParams().height = adapter.getItemCount() * (int) LoginMultiScreenFragment.this.getResources().getDimension(R.dimen.login_multi_row_height);

                    } else if (adapter.getItemCount() == 0) {

                        ((MainActivity) getActivity()).displayLogin();

                        return;
                    }

                    adapter.notifyDataSetChanged();

                } else if (action.equals(ManageCreditsDialog.DELETE_PASSWORD)) {

                    // Clearing the stored password sets it to "" in both cache and adapter, so the
                    // next tap on that row opens the password dialog in auth.
                    new CacheStorage(AppController.appContext).deletePassword(loginMultiUser.getEmail());

                    adapter.updatePassword(position, "");
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dialog.show(fragmentManager, "fragment_manage_multi_user_dialog");
    }

    private void enterUserPasswordDialog(final int position) {

        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag("fragment_enter_user_password_dialog");

        if (fragment != null) {

            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        EnterUserPasswordDialog dialog = new EnterUserPasswordDialog();
        dialog.setCallback(new StringCallback() {
            @Override
            public void onSuccess(String enteredPassword) {

                // The adapter is refreshed before auth sends the request with the typed password.
                adapter.notifyDataSetChanged();

                auth(position, enteredPassword);
            }
        });

        dialog.show(fragmentManager, "fragment_enter_user_password_dialog");
    }

    /**
     * Hides the login block and both links and shows the progress view while a request is pending;
     * a null view is ignored.
     */
    private void hideMainWindow(View rootView) {

        if (rootView == null) {

            return;
        }

        rootView.findViewById(R.id.login).                  setVisibility(View.GONE);
        rootView.findViewById(R.id.regLink).                setVisibility(View.GONE);
        rootView.findViewById(R.id.passwordLink).           setVisibility(View.GONE);
        rootView.findViewById(R.id.progress).               setVisibility(View.VISIBLE);
    }

    /**
     * Undoes hideMainWindow exactly, view by view; a null view is ignored.
     */
    private void showMainWindow(View rootView) {

        if (rootView == null) {

            return;
        }

        rootView.findViewById(R.id.login          ).      setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.regLink        ).      setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.passwordLink   ).      setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.progress).             setVisibility(View.GONE);
    }
}
