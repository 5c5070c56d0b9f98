/*
 * Collects a name, email, gender, birth date, city and an optional metro station, checks the
 * required ones and sends them with HTTP.register. The date and the city come back from dialog
 * fragments through onActivityResult, keyed by target request codes. Choosing a city clears the
 * metro and reloads the station list, and that list alone decides whether the metro button is
 * visible. The picked values live in fields and in saved state, while the typed text stays in the
 * views. On success the server's password is stored through CacheStorage.saveEmailPassword and the
 * confirmation screen replaces the form; any failure brings the form back.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.AlertDialogSimpleAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.SpinnerButton;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.ui.dialogs.CityPickerDialog;
import ru.galbeto.messages.ui.dialogs.MyDatePickerDialog;
import ru.galbeto.messages.util.CacheStorage;

/**
 * Registration form. On success the new account's credentials are saved as after a login, and the
 * email confirmation screen is opened.
 */
public class RegistrationFragment extends MyFragment {

    /**
     * Request codes given to setTargetFragment, so that onActivityResult can tell the date dialog
     * from the city dialog.
     */
    private static final int REQUEST_DATE = 1;
    private static final int REQUEST_CITY = 2;

    /**
     * Saved state keys for the five picked values.
     */
    private static final String KEY_DATE = "dateofbirth";
    private static final String KEY_CITY = "city";
    private static final String KEY_CITY_NAME = "cityName";
    private static final String KEY_METRO = "metro";
    private static final String KEY_METRO_NAME = "metroName";

    private View rootView;
    private CoordinatorLayout coordinatorLayout;
    private SpinnerButton dateButton;
    private SpinnerButton cityButton;
    private SpinnerButton metroButton;
    private AlertDialogSimpleAdapter metroAdapter;

    // Values sent to the server; city and metro are option keys, the names are only shown.
    private String dateOfBirth = "";
    private String city = "";
    private String cityName = "";
    private String metro = "";
    private String metroName = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        if (savedInstanceState != null) {
            // The default "" equals the initial value, so a value that was never picked still
            // fails validation in register after a restore.
            dateOfBirth = savedInstanceState.getString(KEY_DATE, "");
            city = savedInstanceState.getString(KEY_CITY, "");
            cityName = savedInstanceState.getString(KEY_CITY_NAME, "");
            metro = savedInstanceState.getString(KEY_METRO, "");
            metroName = savedInstanceState.getString(KEY_METRO_NAME, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("unseen", "RegistrationFragment onCreateView()");

        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // The drawer is locked so it cannot be opened over the registration form.
        UiHelper.drawerLock(drawerLayout);

        rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        dateButton = (SpinnerButton) rootView.findViewById(R.id.date_of_birth);
        dateButton.setText(dateOfBirth);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDatePickerDialog dialog = new MyDatePickerDialog();
                // The dialog returns its result to this fragment's onActivityResult with
                // REQUEST_DATE.
                dialog.setTargetFragment(RegistrationFragment.this, REQUEST_DATE);
                dialog.show(getFragmentManager(), "fragment_date_picker_dialog");
            }
        });

        cityButton = (SpinnerButton) rootView.findViewById(R.id.city);
        cityButton.setText(cityName);
        cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CityPickerDialog dialog = new CityPickerDialog();
                dialog.setTargetFragment(RegistrationFragment.this, REQUEST_CITY);
                dialog.show(getFragmentManager(), "fragment_city_picker_dialog");
            }
        });

        // One adapter serves every opening of the metro dialog; loadMetro clears and refills it.
        metroAdapter = new AlertDialogSimpleAdapter(AppController.appContext, R.layout.alert_dialog_simple_row);
        metroButton = (SpinnerButton) rootView.findViewById(R.id.metro);
        metroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                builder.setTitle("Метро");
                builder.setAdapter(metroAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The option key is what gets sent to the server, and the value is only
                        // shown on the button.
                        metro = metroAdapter.getKey(i);
                        metroName = metroAdapter.getValue(i);
                        metroButton.setText(metroName);
                    }
                });
                builder.show();
            }
        });
        // The metro list is not kept with the state, so it is fetched again for a restored city.
        if (!city.equals("")) {
            loadMetro();
        }

        Button register = (Button) rootView.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A dialog that returns no Intent changes nothing.
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_DATE) {
            dateOfBirth = data.getStringExtra(MyDatePickerDialog.DATE);
            dateButton.setText(dateOfBirth);
            dateButton.setError(null);
        } else if (requestCode == REQUEST_CITY) {
            // The city code arrives as an int and is stored as its decimal string, so 2 becomes
            // "2"; an absent extra gives "0".
            city = String.valueOf(data.getIntExtra(CityPickerDialog.CITY_CODE, 0));
            cityName = data.getStringExtra(CityPickerDialog.CITY);
            cityButton.setText(cityName);
            cityButton.setError(null);
            // A metro station belongs to the old city, so it is dropped.
            metro = "";
            metroName = "";
            metroButton.setText("");
            loadMetro();
        }
    }

    /**
     * The metro button is shown only when the chosen city has stations.
     */
    private void loadMetro() {
        // The city is captured now, so the answer can be compared with whatever city is chosen
        // when it arrives.
        final String requestedCity = city;
        // Clearing and hiding first means that the old city's stations are never offered while
        // loading; if the request fails, the button stays hidden.
        metroAdapter.clearOptions();
        metroButton.setVisibility(View.GONE);
        new HTTP().getMetro(requestedCity, new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject json) {
                // An answer for a city that is no longer chosen is dropped.
                if (!isAdded() || !requestedCity.equals(city)) {
                    return;
                }
                try {
                    // Expects the stations under object.options; a parse failure is only logged,
                    // and the count check below then decides visibility.
                    metroAdapter.setOptionsJSON(json.getJSONObject("object").getJSONArray("options"));
                } catch (JSONException e) {
                    Log.d("unseen", "metro ex: " + e.toString());
                }
                if (metroAdapter.getCount() > 0) {
                    // Restores the label of a station kept from saved state, or shows an empty
                    // label after a city change.
                    metroButton.setText(metroName);
                    metroButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String descr) {
                // A failed lookup only logs, so the metro stays optional and hidden.
                Log.e("unseen", "getMetro error: " + descr);
            }
        });
    }

    private void register() {
        AppController.hideKeyboard(getActivity());

        EditText nameEt = (EditText) rootView.findViewById(R.id.name);
        EditText emailEt = (EditText) rootView.findViewById(R.id.email);
        final String name = nameEt.getText().toString().trim();
        // Lowercasing with Locale.US keeps the result independent of the device language, where
        // Turkish rules would map "I" differently.
        final String email = emailEt.getText().toString().trim().toLowerCase(Locale.US);

        String gender = "";
        // Returns -1 when no button is checked, so gender stays "" and fails the check below.
        int genderId = ((RadioGroup) rootView.findViewById(R.id.gender)).getCheckedRadioButtonId();
        if (genderId == R.id.gender_male) {
            gender = "M";
        } else if (genderId == R.id.gender_female) {
            gender = "F";
        }

        // Every check runs instead of stopping at the first failure, so all missing fields show
        // their errors together.
        boolean valid = true;
        if (name.equals("")) {
            nameEt.setError("Укажите имя");
            valid = false;
        }
        if (email.equals("")) {
            emailEt.setError("Укажите email");
            valid = false;
        }
        if (dateOfBirth.equals("")) {
            dateButton.setError("Укажите дату рождения");
            valid = false;
        }
        if (city.equals("")) {
            cityButton.setError("Укажите город");
            valid = false;
        }
        if (gender.equals("")) {
            Snackbar.make(coordinatorLayout, "Укажите пол", Snackbar.LENGTH_LONG).show();
            valid = false;
        }
        if (!valid) {
            return;
        }

        // Hides the form and shows the spinner; both error callbacks call showForm(true) to undo
        // this.
        showForm(false);

        // No captcha is available in the app, so the token is sent empty.
        new HTTP().register(name, email, gender, dateOfBirth, city, metro, "", new LoadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The server generates the password and returns it with the account.
                String password = null;
                // The typed name and an empty image are the fallbacks when the answer lacks name
                // or thumbnail_url.
                String savedName = name;
                String img = "";
                try {
                    JSONObject object = json.getJSONObject("object");
                    // getString throws when "passwd" is missing, which leaves password null and is
                    // handled below.
                    password = object.getString("passwd");
                    if (object.has("name"))
                        savedName = object.getString("name");
                    if (object.has("thumbnail_url"))
                        img = object.getString("thumbnail_url");
                } catch (JSONException e) {
                    Log.d("unseen", "register ex: " + e.toString());
                }

                // Calling onError directly reuses its path: the form comes back and an alert
                // explains the failure.
                if (password == null) {
                    onError("Не удалось завершить регистрацию");
                    return;
                }

                // The credentials are stored before the isAdded check, so the new account is kept
                // even if the fragment is gone.
                new CacheStorage(AppController.appContext).saveEmailPassword(savedName, img, email, password);

                if (!isAdded()) {
                    return;
                }
                openEmailConfirm();
            }

            @Override
            public void onError(String descr) {
                if (!isAdded()) return;
                showForm(true);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                alert.setTitle("Ошибка регистрации");
                alert.setMessage(descr);
                alert.setPositiveButton("OK", null);
                alert.show();
            }

            @Override
            public void onConnectionError(String title) {
                if (!isAdded()) return;
                showForm(true);
                Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces the form, and the back stack entry that led to it, with the email confirmation
     * screen, so Back cannot return to the form.
     */
    private void openEmailConfirm() {
        FragmentManager fragmentManager = getFragmentManager();
        // Committing after the state is saved would throw, so the switch is skipped then; the
        // account is already saved at this point.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            Log.d("unseen", "registered but cannot switch screens now");
            return;
        }

        RegistrationEmailConfirmFragment fragment = new RegistrationEmailConfirmFragment();
        Bundle args = new Bundle();
        // Tells the confirmation screen that it was opened right after registering.
        args.putBoolean("justRegistered", true);
        fragment.setArguments(args);

        ((MainActivity) getActivity()).clearBackStack();
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment, "fragment_registration_success")
                .commit();
    }

    private void showForm(boolean show) {
        // The form and the spinner are always toggled opposite to each other.
        rootView.findViewById(R.id.form).setVisibility(show ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.progress).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the picked values are saved; the name and email survive through the EditTexts' own
        // state, and the metro list is fetched again.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DATE, dateOfBirth);
        outState.putString(KEY_CITY, city);
        outState.putString(KEY_CITY_NAME, cityName);
        outState.putString(KEY_METRO, metro);
        outState.putString(KEY_METRO_NAME, metroName);
    }
}
