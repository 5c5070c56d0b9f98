/*
 * Shows the sign-in form, sends an email/password authentication request, and replaces itself with
 * the contacts screen when the server accepts. onCreateView hides the action bar, locks the
 * drawer, inflates the form and wires the login button, the multi-login button and three links. A
 * login click reads both fields and creates an HTTP client with an AuthCallback. It then swaps the
 * form for a progress panel and calls auth. The callback either saves the credentials and
 * navigates away, or restores the form and reports the error. All the form and progress helpers go
 * through rootView, so they work only after onCreateView has returned a view.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.AuthCallback;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

public class LoginScreenFragment extends MyFragment {

    public static final String KEY_MULTI = "MULTI";

    public static final String PREFS_NAME = "DatingRuPrefs";
    /**
     * A new client is created on every login click, and each one carries its own callback that
     * refers back to this fragment.
     */
    private HTTP client;
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    public View rootView;

    /**
     * email and password are filled at click time and read later by the success callback to save
     * credentials; the form stays hidden while the request runs, so they cannot be changed before
     * the reply arrives.
     */
    private String email = "";
    private String password = "";


    public LoginScreenFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returning a null view skips all the setup below, so rootView and the click handlers stay
        // unset while MainActivity.justClearingBackStack is true.
        if(MainActivity.justClearingBackStack){
            //не инициализируем экран, пока очищается стек
            return null;
        }

        // The token returned here is discarded; the login click calls getToken() again when it
        // sends auth.
        FirebaseInstanceId.getInstance().getToken();
        Log.d("unseen", "LoginScreen onCreateView()");

        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // Together with hiding the action bar, locking the drawer keeps the user on the form; only
        // the success path of the auth callback shows the bar and unlocks the drawer again.
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        UiHelper.drawerLock(drawerLayout);

        rootView = inflater.inflate(R.layout.fragment_login_screen, container, false);

        Button login_button = (Button) rootView.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText email_et = (EditText) rootView.findViewById(R.id.email);
                // Lowercasing with Locale.US gives the same result on every device locale, so a
                // Turkish locale cannot turn "I" into a dotless i; the password is kept exactly as
                // typed.
                email = email_et.getText().toString().toLowerCase(Locale.US);
                EditText password_et = (EditText) rootView.findViewById(R.id.login_password);
                password = password_et.getText().toString();

                // Nothing is trimmed, so a field holding only spaces passes this check and is
                // sent.
                if (password.equals("") || email.equals("")) {
                    return;
                }

                getActivity().getLayoutInflater();
                client = new HTTP();
                client.setContext(getActivity().getApplicationContext());
                client.setCallback(new AuthCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The saved-password-wrong flag is cleared as soon as the server accepts
                        // the login.
                        AppController.setSavedPasswordIsWrong(false);
                        String name = null;
                        String img = null;
                        // Name and thumbnail are optional: a missing "object" key or a parse
                        // failure is only logged, and the fallbacks below apply, e.g. an object
                        // without "name" saves the email as the display name and an empty image
                        // URL.
                        try {
                            JSONObject object = response.getJSONObject("object");
                            if (object.has("name"))
                                name = object.getString("name");
                            if (object.has("thumbnail_url"))
                                img = object.getString("thumbnail_url");

                        } catch (JSONException e) {
                            Log.d("unseen", "login ex: " + e.toString());
                        }

                        if (name == null) name = email;
                        if (img == null) img = "";

                        // Credentials are stored before the isAdded check, so a login that
                        // completes after the user has left this screen is still saved.
                        CacheStorage storage = new CacheStorage(AppController.appContext);
                        storage.saveEmailPassword(name, img, email, password);

                        // Once detached, the broadcasts and navigation are skipped, because
                        // getFragmentManager and getActivity would no longer refer to a live
                        // screen.
                        if (!isAdded()) {
                            MyLog.d("onSuccess() auth but already lost");
                            return;
                        }

                        Broadcast.updateUserInfo();

                        Broadcast.updateFolders();

                        ContactsFragment fragment = new ContactsFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        // commitAllowingStateLoss lets the replace run even after the activity has
                        // saved its state, where commit() would throw; the progress panel is not
                        // hidden because this whole fragment is replaced.
                        if (fragmentManager != null) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_container, fragment)
                                    .commitAllowingStateLoss();

                            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                            UiHelper.drawerUnlock(drawerLayout);
                        }
                    }

                    @Override
                    public void onConnectionError(String errorMessage) {
                        // On a network failure the form comes back with the typed values still in
                        // place, because the fields were only hidden and never cleared.
                        if (!isAdded()) return;
                        Log.d("unseen", "connection error: " + errorMessage);
                        Hide_progressbar();
                        Show_login_form();
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(JSONObject errorJson) {
                        // errorJson is not inspected: every server error shows the same wrong
                        // email/password dialog.
                        if (!isAdded()) return;
                        Hide_progressbar();
                        Show_login_form();

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        alert.setTitle("Неправильный email/пароль");
                        alert.setMessage("Похоже, что вы ошиблись при вводе. Проверьте email и пароль и попробуйте еще раз.");
                        alert.setPositiveButton("OK", null);
                        alert.show();
                    }
                });
                // Hiding the form before calling auth stops a second press while the request is
                // pending; every callback path except success shows the form again.
                Hide_login_form();
                Show_progressbar();
                client.auth(email, password, FirebaseInstanceId.getInstance().getToken());
            }
        });


        Button multiLogin = (Button) rootView.findViewById(R.id.login_multi_button);
        multiLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginMultiScreenFragment fragment = new LoginMultiScreenFragment();

                // The multi-login screen replaces this one without a back-stack entry, unlike
                // registration below, so Back does not return here from it.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment
                                , "fragment_login_multi_screen")
                        .commit();
            }
        });
        // The multi-login button and its divider are shown only when
        // AppController.isLoginMultiAvailable() is true; otherwise they keep the visibility set in
        // the layout.
        if(AppController.isLoginMultiAvailable()) {
            multiLogin.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider_or).setVisibility(View.VISIBLE);
        }


        final TextView reg_link = (TextView) rootView.findViewById(R.id.regLink);
        reg_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RegistrationFragment fragment = new RegistrationFragment();

                // Adding to the back stack lets Back return from registration to this form.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, fragment
                                , "fragment_registration")
                        .addToBackStack("fragment_registration")
                        .commit();


            }
        });

        final TextView password_link = (TextView) rootView.findViewById(R.id.passwordLink);
        password_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingsite.example/password.php"));
                // startActivity would throw ActivityNotFoundException if no app handles the link,
                // so the intent is resolved first and a snackbar is shown instead.
                if (i.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        final TextView policy_link = (TextView) rootView.findViewById(R.id.policyLink);
        policy_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingsite.example/policy.php"));
                if (i.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }


    /**
     * Only the superclass state is saved; the email and password fields of this class are not
     * written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    /**
     * The password is hidden through its wrapper view rather than the EditText itself;
     * Show_login_form restores exactly the same three views.
     */
    private void Hide_login_form() {
        rootView.findViewById(R.id.login_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.email).setVisibility(View.GONE);
        rootView.findViewById(R.id.login_password_wrap).setVisibility(View.GONE);
    }

    private void Show_login_form() {
        rootView.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.email).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.login_password_wrap).setVisibility(View.VISIBLE);
    }

    /**
     * The progress helpers toggle a single loadingPanel view and are always paired with the form
     * helpers, so only one of the two is visible at a time.
     */
    private void Hide_progressbar(){
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    private void Show_progressbar() {
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }


}
