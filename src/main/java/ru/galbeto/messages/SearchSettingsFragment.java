/*
 * Edits the user's search settings and saves them to the server. On a fresh start the settings are
 * fetched, and after recreation they come from the saved instance bundle. A single SearchSettings
 * object holds the state: every row, dialog and switch listener writes the user's choice into it,
 * and the save menu action sends its fields to saveSearchSettings. The views are bound only in
 * populateViews, which runs once the settings exist, so the switch fields and listeners are set
 * only after that. Saving clears the results kept by SearchFragment, so the search screen fetches
 * again. A place is chosen level by level, with the city dialog reopening until a final place is
 * selected.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.AlertDialogSimpleAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.SearchSettings;
import ru.galbeto.messages.ui.MyFragment;

public class SearchSettingsFragment extends MyFragment {

    /**
     * Kept so that populateViews can find its rows when it runs from a network callback after
     * onCreateView has returned.
     */
    private View rootView;
    private CoordinatorLayout coordinatorLayout;

    private Switch photoSwitch;
    private Switch hideHiddenOnlyPhotosSwitch;

    private static String KEY_SETTINGS = "settings";
    /**
     * Null until fetched or restored. The save action checks it before sending anything.
     */
    private SearchSettings settings;
    /**
     * True only when onCreate restored a non-null settings object. It decides whether onCreateView
     * fetches from the server.
     */
    private Boolean fromSavedInstanceState = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Written only once loaded, so recreation before the fetch finishes finds no settings and
        // fetches again.
        if (settings != null) {
            outState.putParcelable(KEY_SETTINGS, settings);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            settings = savedInstanceState.getParcelable(KEY_SETTINGS);
        }

        if(settings != null) {
            fromSavedInstanceState = true;
        } else {
            fromSavedInstanceState = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        setIsTopLevel(false);
        setHasOptionsMenu(true);

        // inflating view
        rootView = inflater.inflate(R.layout.fragment_search_settings, container, false);

        coordinatorLayout = (CoordinatorLayout) getActivity()
                .findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Настройки поиска");

        // Restored settings skip the request, so edits made before recreation and not yet saved
        // are kept.
        if (fromSavedInstanceState) {
            populateViews(settings, inflater, container);
        } else {
            HTTP client = new HTTP();
            client.getSearchSettings(new LoadCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    // A reply that arrives after the fragment is detached is dropped, since the
                    // dialogs built in populateViews need the activity.
                    if (!isAdded()) return;

                    try {
                        // Reads the "object" field. If parsing fails, populateViews never runs and
                        // the wrapper is never made visible.
                        settings = new SearchSettings(object.getJSONObject("object"));
                        populateViews(settings, inflater, container);
                    } catch (JSONException e) {
                        Log.e("unseen", "failed...");
                    }
                }

                @Override
                public void onError(String message) {

                }

                @Override
                public void onConnectionError(String error) {
                    // Only connection failures are reported to the user. A server error leaves the
                    // screen unpopulated.
                    noInternet();
                }
            });
        }

        return rootView;
    }

    /**
     * Binds each row to the given settings and sets its listener. The parameter shadows the field,
     * but both call sites pass the field's object, so listener edits land in the same object that
     * save sends. Returns early on null.
     */
    private void populateViews(SearchSettings settings, final LayoutInflater inflater, final ViewGroup group)
    {
        if (settings == null) {
            return;
        }

        /**
         * I am
         */
        final TextView iAmText = (TextView) rootView.findViewById(R.id.i_am_text);
        // Shows the stored choice's label. A pick in the dialog writes the option's key into
        // settings and its label into this text.
        iAmText.setText(settings.getIAmString());

        final AlertDialogSimpleAdapter iAmAdapter = new AlertDialogSimpleAdapter(
                AppController.appContext,
                R.layout.alert_dialog_simple_row,
                settings.getIAmOptions()
        );

        final LinearLayout iAmLine = (LinearLayout) rootView.findViewById(R.id.line_i_am);
        iAmLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.MyAlertDialogStyle2
                );

                builder.setTitle(R.string.search_settings_i_am);

                builder.setAdapter(iAmAdapter,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface
                                                        dialogInterface, int i)
                            {
                                iAmText.setText(iAmAdapter.getValue(i));
                                settings.setIAm(iAmAdapter.getKey(i));
                            }
                        }
                );

                builder.create().show();
            }
        });

        /**
         * Looking for
         */
        final TextView lookForText = (TextView) rootView.findViewById(R.id.lookForText);
        lookForText.setText(settings.getLookForString());

        final AlertDialogSimpleAdapter lookForAdapter = new AlertDialogSimpleAdapter(
                AppController.appContext,
                R.layout.alert_dialog_simple_row,
                settings.getLookForOptions()
        );

        LinearLayout lookForLine = (LinearLayout) rootView.findViewById(R.id.line_look_for);
        lookForLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.MyAlertDialogStyle2
                );

                builder.setTitle(R.string.search_settings_look_for);

                builder.setAdapter(lookForAdapter,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                lookForText.setText(lookForAdapter.getValue(i));
                                settings.setLookFor(lookForAdapter.getKey(i));
                            }
                        }
                );

                builder.create().show();
            }
        });

        /**
         * Age
         */
        final TextView ageRange = (TextView) rootView.findViewById(R.id.lookForAgeText);
        ageRange.setText(settings.getAgeRangeString());

        // The age dialog is built once per populateViews and reused on every tap, so its seek bar
        // keeps its position between openings.
        View dialogAge = inflater.inflate(R.layout.dialog_age_range, group, false);

        final RangeSeekBar rangeSeekBar = (RangeSeekBar) dialogAge.findViewById(R.id.age_range_seek_bar);
        // The thumbs start at the stored range.
        rangeSeekBar.setSelectedMinValue(settings.getAgeFrom());
        rangeSeekBar.setSelectedMaxValue(settings.getAgeTo());

        AlertDialog.Builder builderAge = new AlertDialog.Builder(getActivity());

        builderAge.setTitle(R.string.search_settings_age_range)
            .setView(dialogAge)
            .setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK copies both thumbs into settings and rebuilds the label from
                            // settings, not from the seek bar.
                            settings.setAgeRange(
                                (Integer) rangeSeekBar.getSelectedMinValue(),
                                (Integer) rangeSeekBar.getSelectedMaxValue()
                            );
                            ageRange.setText(settings.getAgeRangeString());
                        }
                    }
            )
            .setNegativeButton(R.string.alert_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel moves the thumbs back to the stored range, so reopening shows
                            // the saved values and not the abandoned drag.
                            rangeSeekBar.setSelectedMinValue(settings.getAgeFrom());
                            rangeSeekBar.setSelectedMaxValue(settings.getAgeTo());
                        }
                    });

        final AlertDialog dialog = builderAge.create();

        LinearLayout ageLine = (LinearLayout) rootView.findViewById(R.id.line_age);
        ageLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        /**
         * City
         */
        final TextView cityText = (TextView) rootView.findViewById(R.id.city_text);
        cityText.setText(settings.getWhere());

        // Created with no options. Each tap on the row fetches the options for the current level.
        final AlertDialogSimpleAdapter cityAdapter = new AlertDialogSimpleAdapter(
                AppController.appContext,
                R.layout.alert_dialog_simple_row
        );

        final LinearLayout city = (LinearLayout) rootView.findViewById(R.id.line_row_city);
        city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity(),
                        R.style.MyAlertDialogStyle2
                );

                builder.setTitle(R.string.search_settings_city);

                // Cleared before the request, so the previous level's places are not shown while
                // the new ones load.
                cityAdapter.clearOptions();

                builder.setAdapter(cityAdapter,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                String key = cityAdapter.getKey(i);
                                // The picked entry is parsed first; if it does not finish a place
                                // choice, the row is clicked again to open the next level, built
                                // from the new where key. Only a VIP goes below a country.
                                settings.parseCity(key, (AppController.user != null
                                        && !TextUtils.isEmpty(AppController.user.getVip())) ? 1 : 0);

                                if (!settings.isWhereSelected()) {
                                    city.performClick();
                                } else {
                                    cityText.setText(cityAdapter.getValue(i));
                                    settings.setCityKey(cityAdapter.getKey(i));
                                    settings.setWhere(cityAdapter.getValue(i));
                                    // The text, city key and where are set only when a final place
                                    // has been chosen.
                                    settings.setNewSelect();
                                }
                            }
                        }
                );

                // Dismissal also calls setNewSelect, including when the user backs out without
                // picking.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        settings.setNewSelect();
                    }
                });

                HTTP client = new HTTP();
                // Asks for the places under the current where key. The reply is asynchronous, so
                // the dialog shown below may open empty and fill in when notifyDataSetChanged
                // runs.
                client.getCities(settings.getWhereKey(), new CallbackJSON() {
                    @Override
                    public void onSuccess(final JSONObject cityResponse) {
                        try {
                            Log.d("unseen", "JSON cities: " + cityResponse.toString());

                            // A malformed reply leaves the list empty.
                            cityAdapter.setOptionsJSON(
                                cityResponse.getJSONObject("object").getJSONArray("options"));
                            cityAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onError(String message) {

                    }
                });

                builder.create().show();
            }
        });

        // with photo switch
        photoSwitch = (Switch) rootView.findViewById(R.id.photo_switch);
        // Changing this switch also re-checks whether the hidden-photos switch may be used.
        photoSwitch.setChecked(settings.getWithPhoto());
        photoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setWithPhoto(isChecked);
                validateHideHiddenOnlyPhotosSwitch();
            }
        });

        // hide hidden only photos
        hideHiddenOnlyPhotosSwitch = (Switch) rootView.findViewById(R.id.hide_hidden_only_photos_switch);
        // Starts from the stored value. That value stays in settings even while the switch is
        // disabled.
        hideHiddenOnlyPhotosSwitch.setChecked(settings.getHideHiddenOnlyPhotos());
        hideHiddenOnlyPhotosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setHideHiddenOnlyPhotos(isChecked);
            }
        });

        // online only switch
        Switch onlineSwitch = (Switch) rootView.findViewById(R.id.online_switch);
        onlineSwitch.setChecked(settings.getOnlineOnly());
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setOnlineOnly(isChecked);
            }
        });

        // Shown only after every row is bound, so the user never sees unfilled rows.
        View wrapper = rootView.findViewById(R.id.wrapper);
        wrapper.setVisibility(View.VISIBLE);
        // Sets the initial enabled state to match the loaded photo setting.
        validateHideHiddenOnlyPhotosSwitch();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.single_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Before the fetch finishes there is nothing to send, so the tap is only logged.
            if (settings == null) {
                Log.d("unseen", "Data not loaded yet");
            } else {
                // Cleared before the request and whatever its outcome, so the next SearchFragment
                // fetches results instead of showing the kept ones.
                SearchFragment.clearGridView();
                HTTP client = new HTTP();
                client.saveSearchSettings(
                        settings.getIAm(),
                        settings.getLookFor(),
                        settings.getAgeFrom(),
                        settings.getAgeTo(),
                        settings.getCityKey(),
                        settings.getWithPhoto(),
                        settings.getHideHiddenOnlyPhotos(),
                        settings.getOnlineOnly(),
                        new LoadCallback()
                {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // Each callback checks isAdded before using coordinatorLayout, since the
                        // reply may arrive after the user has left this screen.
                        if(!isAdded()) {
                            return;
                        }

                        Snackbar snackbar = Snackbar.make(
                                coordinatorLayout,
                                "Настройки сохранены",
                                Snackbar.LENGTH_LONG
                        );
                        snackbar.show();
                    }

                    @Override
                    public void onError(String message) {
                        if(!isAdded()) {
                            return;
                        }

                        Snackbar snackbar = Snackbar.make(
                                coordinatorLayout,
                                "Неудачно " + message,
                                Snackbar.LENGTH_LONG
                        );
                        snackbar.show();
                    }

                    @Override
                    public void onConnectionError(String error) {
                        if(!isAdded()) {
                            return;
                        }

                        Snackbar snackbar = Snackbar.make(
                                coordinatorLayout,
                                "Нет интернета",
                                Snackbar.LENGTH_LONG
                        );
                        snackbar.show();
                    }
                });
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The hidden-photos switch is enabled only while the photo switch is on. Its checked value is
     * not changed. This needs both switches to have been assigned by populateViews.
     */
    public void validateHideHiddenOnlyPhotosSwitch() {
        if(photoSwitch.isChecked()) {
            hideHiddenOnlyPhotosSwitch.setEnabled(true);
        } else {
            hideHiddenOnlyPhotosSwitch.setEnabled(false);
        }
    }
}
