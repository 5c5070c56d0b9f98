/*
 * Edits a single account photo, identified by the "photo_oid" argument. The photo comes from saved
 * state when there is one, and otherwise from the server. populateViews then fills the image, the
 * description field and three switches. Every widget listener writes straight into the shared
 * Photo object, so Save only has to send photo.getJSONObject(). The saveInProgress flag blocks a
 * second save while one is pending. Each callback returns early once the fragment is no longer
 * added, because the views and the activity may be gone by then.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Photo;
import ru.galbeto.messages.ui.MyFragment;

/**
 * Edits one approved photo of the account: description, hidden, on/off and avatar flags.
 */
public class AccountPhotoEditFragment extends MyFragment {

    /**
     * Key under which the edited Photo is parcelled, so that unsaved edits survive a recreation
     * without a new request.
     */
    private static final String KEY_PHOTO = "PHOTO";
    /**
     * Read from the arguments on every onCreate, but used only when no Photo was restored.
     */
    private Long photoOid = 0L;
    /**
     * Stays null until it is loaded or restored, and Save does nothing while it is null.
     */
    private Photo photo;
    /**
     * Set when a save request starts and reset in all three save callbacks.
     */
    private Boolean saveInProgress = false;
    private CircularProgressView progress;
    private CoordinatorLayout coordinatorLayout;
    private View rootView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When the photo has not arrived yet, nothing is stored, and the recreated fragment asks
        // the server again.
        if (photo != null) {
            outState.putParcelable(KEY_PHOTO, photo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored photo below takes precedence over this id, which is then used for nothing.
        photoOid = getArguments().getLong("photo_oid");
        if (savedInstanceState != null) {
            photo = savedInstanceState.getParcelable(KEY_PHOTO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the Save item appears.
        setHasOptionsMenu(true);
        setIsTopLevel(false);
        rootView = inflater.inflate(R.layout.fragment_account_photo_edit, container, false);
        // The CoordinatorLayout belongs to the activity, so every Snackbar here is shown in the
        // activity's layout.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        AppController.hideKeyboard(getActivity());
        new ActionBar(getActivity()).setSimpleTitle("Редактировать фото");
        progress = (CircularProgressView) rootView.findViewById(R.id.progress);

        // A restored photo is shown at once, and no request is made.
        if (photo != null) {
            populateViews();
        } else {
            new HTTP().getUserPhoto(photoOid, new LoadCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The answer may come after the fragment has left its activity, and then
                    // touching views or getActivity() is skipped.
                    if (!isAdded()) { return; }
                    photo = new Photo(json);
                    populateViews();
                }

                @Override
                public void onError(String message) {
                    if (!isAdded()) { return; }
                    // Only the spinner is hidden on error, because populateViews is the only code
                    // that makes the wrapper visible.
                    progress.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onConnectionError(String message) {
                    if (!isAdded()) { return; }
                    noInternet();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.single_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save proceeds only for the save item, once a photo exists and while no earlier save is
        // pending, so repeated taps send one request.
        if (item.getItemId() == R.id.action_save && photo != null && !saveInProgress) {
            saveInProgress = true;
            progress.setVisibility(View.VISIBLE);
            new HTTP().saveUserPhoto(photo.getJSONObject(), new LoadCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The flag is reset before the isAdded check, so it is cleared even when the
                    // answer arrives after the fragment has left.
                    saveInProgress = false;
                    if (!isAdded()) { return; }
                    progress.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, "Фото сохранено", Snackbar.LENGTH_LONG).show();
                    // reload the photos list and go back to it
                    AccountPhotosFragment.cleanBoot = true;
                    ((MainActivity) getActivity()).popBackStack("fragment_account_photos");
                }

                @Override
                public void onError(String message) {
                    saveInProgress = false;
                    if (!isAdded()) { return; }
                    progress.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onConnectionError(String message) {
                    saveInProgress = false;
                    if (!isAdded()) { return; }
                    progress.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void populateViews() {
        progress.setVisibility(View.GONE);
        rootView.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);

        ImageView image = (ImageView) rootView.findViewById(R.id.photo);
        // An empty big URL falls back to the thumbnail; for example, "" together with a thumbnail
        // URL loads the thumbnail.
        String url = photo.getBigUrl().length() > 0 ? photo.getBigUrl() : photo.getThumbnailUrl();
        // The signature is built from photo.getTime(), so Glide's cache key changes whenever that
        // time changes and a replaced picture at the same URL is fetched again.
        Glide.with(this)
                .load(url)
                .signature(new StringSignature(photo.getTime().toString()))
                .into(image);

        EditText editTitle = (EditText) rootView.findViewById(R.id.edit_title);
        // The text is set before the watcher is attached, so the initial fill does not write back
        // into the photo.
        editTitle.setText(photo.getDescr());
        editTitle.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The whole current text is copied on every change, so the description in the photo
            // always matches the field.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                photo.setDescr(s.toString());
            }
        });

        Switch hiddenSwitch = (Switch) rootView.findViewById(R.id.photo_hidden_switch);
        // As with the text field, the checked state is set before the listener is attached, so the
        // initial state causes no write into the photo.
        hiddenSwitch.setChecked(photo.isHidden());
        hiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photo.setHiddenRegular(isChecked);
            }
        });

        Switch onSwitch = (Switch) rootView.findViewById(R.id.photo_on_switch);
        onSwitch.setChecked(photo.isTurnedOn());
        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photo.setOnOff(isChecked);
            }
        });

        Switch avatarSwitch = (Switch) rootView.findViewById(R.id.photo_avatar_switch);
        avatarSwitch.setChecked(photo.isAvatar());
        avatarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photo.setIsAvatar(isChecked);
            }
        });
    }
}
