/*
 * Lets the user upload one photo chosen elsewhere, passed in as the photo_path argument, with an
 * editable title and a hidden flag. Listeners copy the title and switch state into fields as they
 * change, and onSaveInstanceState saves those fields, so onCreate can restore them in preference
 * to the arguments. The save menu item sends the current field values through
 * HTTP.uploadUserPhoto, guarded by the static uploadInProgress flag. On success it marks
 * AccountPhotosFragment.cleanBoot and pops back to the photos list; on failure it shows a
 * snackbar.
 */
package ru.galbeto.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Switch;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.SquareImageView;

public class AccountPhotoAddSingleFragment extends MyFragment {

    //keys for saving instance state
    private static final String KEY_PHOTO_PATH = "PHOTO_PATH";
    private static final String KEY_PHOTO_TITLE = "PHOTO_TITLE";
    private static final String KEY_PHOTO_HIDDEN = "PHOTO_HIDDEN";
    /**
     * Absolute file path of the photo, read from the photo_path argument on first creation. It is
     * decoded for the preview and passed to the upload.
     */
    private String photoPath = "";
    private String photoTitle = "";
    private Boolean photoHidden = false;
    private Boolean fromSavedInstanceState = false;
    private CircularProgressView progress;
    /**
     * Static, so it is shared by every instance. It blocks a second save while an upload is
     * running and is set back to false by every callback and every onCreateView.
     */
    public static Boolean uploadInProgress;
    private CoordinatorLayout coordinatorLayout;
    private View rootView;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The three values are saved only together. If any is null nothing is written, and a
        // restore then reads null strings and false.
        if (photoPath != null
                && photoTitle != null
                && photoHidden != null) {
            outState.putString(KEY_PHOTO_PATH, photoPath);
            outState.putString(KEY_PHOTO_TITLE, photoTitle);
            outState.putBoolean(KEY_PHOTO_HIDDEN, photoHidden);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored values win over the arguments, which keeps the edited title and switch across
        // recreation. On first creation only the path is taken, so getArguments must be non-null
        // then. The title and hidden flag keep their field defaults.
        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
            photoTitle = savedInstanceState.getString(KEY_PHOTO_TITLE);
            photoHidden = savedInstanceState.getBoolean(KEY_PHOTO_HIDDEN);
        } else {
            photoPath = getArguments().getString("photo_path");
            fromSavedInstanceState = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called and the
        // save action does not appear.
        setHasOptionsMenu(true);
        setIsTopLevel(false);
        // Clears any flag left by an earlier instance, so a freshly built screen always accepts a
        // save.
        uploadInProgress = false;
        rootView = inflater.inflate(R.layout.fragment_account_photo_add_single,
                container,
                false);
        // coordinatorLayout for snackbars
        coordinatorLayout = (CoordinatorLayout) getActivity()
                .findViewById(R.id.coordinatorLayout);
        // hide keyboard
        AppController.hideKeyboard(getActivity());
        // customize the action bar
        new ActionBar(getActivity()).setSimpleTitle(getString(R.string.account_photo_add_single_title));
        // Must run after rootView is assigned, because populateViews finds every widget through
        // rootView.
        populateViews(inflater, container);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The single_save menu provides the action_save item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.single_save, menu);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Setting the flag before starting the request makes repeated taps on save do
                // nothing until a callback resets it.
                if (!uploadInProgress) {
                    uploadInProgress = true;
                    // show progress bar
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    // Reads the fields at tap time, so the upload carries the latest text and
                    // switch state even without a focus change.
                    new HTTP().uploadUserPhoto(photoPath, photoTitle, photoHidden,
                            new LoadCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    // Reset before the isAdded check, so the flag is cleared even
                                    // when the user has already left this screen.
                                    uploadInProgress = false;
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // hide progress
                                    if (progress != null) {
                                        progress.setVisibility(View.INVISIBLE);
                                    }
                                    // show snackbar
                                    if (coordinatorLayout != null) {
                                        // Marking the photos grid for reloading and returning to
                                        // the list both happen inside this check. If
                                        // coordinatorLayout was not found, the user stays on this
                                        // screen after a successful upload.
                                        Snackbar.make(coordinatorLayout, "Фото загружено",
                                                Snackbar.LENGTH_LONG)
                                                .show();
                                        // clean AccountPhotosFragment boot grid
                                        AccountPhotosFragment.cleanBoot = true;
                                        // go back to the photos list
                                        ((MainActivity) getActivity())
                                                .popBackStack("fragment_account_photos");
                                    }
                                }

                                @Override
                                public void onError(String response) {
                                    uploadInProgress = false;
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // hide progress
                                    if (progress != null) {
                                        progress.setVisibility(View.INVISIBLE);
                                    }
                                    // show snackbar
                                    if (coordinatorLayout != null) {
                                        // The error text from the upload is shown to the user
                                        // unchanged.
                                        Snackbar.make(coordinatorLayout, response,
                                                Snackbar.LENGTH_LONG)
                                                .show();
                                    }
                                }

                                @Override
                                public void onConnectionError(String response) {
                                    uploadInProgress = false;
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // hide progress
                                    if (progress != null) {
                                        progress.setVisibility(View.INVISIBLE);
                                    }
                                    // show snackbar
                                    if (coordinatorLayout != null) {
                                        // Connection failures show a fixed resource string rather
                                        // than the response text.
                                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet),
                                                Snackbar.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                    );
                }
                break;
        }
        // Even after handling save, the result comes from the superclass rather than returning
        // true here.
        return super.onOptionsItemSelected(item);
    }

    private void populateViews(final LayoutInflater inflater,
                               final ViewGroup container) {
        // photo
        final SquareImageView thumbnail = (SquareImageView) rootView.findViewById(R.id.thumbnail);
        // A null or empty path leaves the thumbnail as the layout defines it.
        if (photoPath != null && photoPath.length() > 0) {
            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // the preview needs the photo at about the screen's width, not at full size
            bmOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass reads only the dimensions into outWidth and
            // outHeight and returns no bitmap.
            BitmapFactory.decodeFile(photoPath, bmOptions);
            bmOptions.inJustDecodeBounds = false;
            // The shorter side is divided by the screen width and floored at 1. A 3000x4000 photo
            // on a 1080-pixel screen gives 3000/1080 = 2. An 800x600 photo gives 600/1080 = 0,
            // which becomes 1. An undecodable file leaves -1, which also becomes 1.
            bmOptions.inSampleSize = Math.max(1, Math.min(bmOptions.outWidth, bmOptions.outHeight)
                    / getResources().getDisplayMetrics().widthPixels);
            bmOptions.inPurgeable = true;
            final Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
            thumbnail.setImageBitmap(bitmap);
        }
        // photo title
        final EditText editTitle = (EditText) rootView.findViewById(R.id.edit_title);
        // The title is set before the watcher is attached, so restoring it does not run
        // onTextChanged.
        editTitle.setText(photoTitle);
        editTitle.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
            }

            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count,
                                          final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start,
                                      final int before,
                                      final int count) {
                // Copies the text on every change, so both the save action and onSaveInstanceState
                // see the current title.
                photoTitle = s.toString();
            }
        });
        // photo hidden
        final Switch photoHiddenSwitch = (Switch) rootView.findViewById(R.id.photo_hidden_switch);
        // Set before the listener is attached, so restoring the state does not fire
        // onCheckedChanged.
        photoHiddenSwitch.setChecked(photoHidden);
        photoHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                // Keeps the field in step with the switch for the upload call and for saved state.
                photoHidden = isChecked;
            }
        });
        // progress bar
        progress = (CircularProgressView) rootView.findViewById(R.id.progress);
    }
}
