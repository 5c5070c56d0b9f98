/*
 * Shows the user's photos grouped by category, lets the user take or pick new ones, and edits a
 * hidden-photo password through a dialog. onCreate restores the saved UserCategorizedPhotos
 * parcel; if there is none, onCreateView fetches it with HTTP.getPhotos, and createPhotoGridViews
 * builds one titled grid per category. Tapping a grid photo stores it in photoClicked and opens
 * either the edit screen or, for a disapproved photo, the delete dialog. A successful delete sets
 * the static cleanBoot and reattaches the fragment so it reloads. A camera shot goes through
 * createImageFile, which records mCurrentPhotoPath; onActivityResult then scans that file and
 * opens the upload screen.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ru.galbeto.messages.adapter.AccountPhotosAdapter;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Photo;
import ru.galbeto.messages.model.UserCategorizedPhotos;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.ui.ExpandableGridView;

public class AccountPhotosFragment extends AlwaysOnFragment {

    /**
     * True only when onCreate restored a photos parcel while cleanBoot was false; onCreateView
     * then builds the grids from that parcel instead of sending a request.
     */
    private Boolean fromSavedInstanceState = false;
    /**
     * Photos from the last fetch or restore. They are written to the saved state so a recreation
     * does not refetch, and their getHiddenPassword seeds the dialog's field.
     */
    private UserCategorizedPhotos userCategorizedPhotos;
    /**
     * Last password loaded from the photos or entered with OK in the dialog, which Cancel puts
     * back into the field. It is set on OK before the server answers, so after a failed save it
     * still holds the typed value.
     */
    private String hiddenPassword;
    private static final String KEY_USER_CATEGORIZED_PHOTOS = "PHOTOS";
    private static final String KEY_CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";
    /**
     * Built in onCreateView, shown from the options menu, and dismissed in onSaveInstanceState.
     */
    private AlertDialog hiddenPasswordDialog;
    /**
     * Built in createPhotoGridViews only when the photos are valid, so it stays null until a valid
     * load. Only grid taps show it, and the grids also exist only after such a load.
     */
    private AlertDialog deleteNotApprovedPhotoDialog;
    /**
     * Photo from the last grid tap. The delete dialog's listener reads its oid, so the tap always
     * comes before the dialog's positive button.
     */
    private Photo photoClicked;
    /**
     * Static, so it outlives instances. Once a delete succeeds, every later onCreate and
     * onCreateView fetches from the server instead of using a saved parcel. Nothing in this class
     * sets it back to false.
     */
    public static Boolean cleanBoot = false;
    /**
     * Both request codes are 1, so onActivityResult's check on REQUEST_IMAGE_CAPTURE matches the
     * camera intent started with REQUEST_TAKE_PHOTO.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Absolute path of the file handed to the camera, set in createImageFile and read in
     * onActivityResult. It is kept in the saved state because the fragment can be recreated while
     * the camera app is in front.
     */
    String mCurrentPhotoPath;
    private ImageView mImageView;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Showing dialogs are dismissed because a recreated fragment builds new ones; the old ones
        // would stay tied to this instance's views.
        if (deleteNotApprovedPhotoDialog != null && deleteNotApprovedPhotoDialog.isShowing()) {
            deleteNotApprovedPhotoDialog.dismiss();
        }
        if (hiddenPasswordDialog != null && hiddenPasswordDialog.isShowing()) {
            hiddenPasswordDialog.dismiss();
        }
        // The parcel is written only when photos exist. On restore, a missing key leaves
        // userCategorizedPhotos null and the fragment falls back to a fetch.
        if (userCategorizedPhotos != null) {
            Log.d("unseen", "writing parcelable");
            savedInstanceState.putParcelable(KEY_USER_CATEGORIZED_PHOTOS, userCategorizedPhotos);
        }
        savedInstanceState.putString(KEY_CURRENT_PHOTO_PATH, mCurrentPhotoPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            userCategorizedPhotos = savedInstanceState.getParcelable(KEY_USER_CATEGORIZED_PHOTOS);
            mCurrentPhotoPath = savedInstanceState.getString(KEY_CURRENT_PHOTO_PATH);
        }
        // Example: after a rotation with photos loaded and cleanBoot false, the flag becomes true
        // and no request is made. With cleanBoot true, even restored photos are reloaded.
        if (userCategorizedPhotos != null && !cleanBoot) {
            fromSavedInstanceState = true;
        }
        else {
            fromSavedInstanceState = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
        // Without this call onCreateOptionsMenu is never invoked, and the hidden-password menu
        // item never appears.
        setHasOptionsMenu(true);
        ActionBar ab = new ActionBar(getActivity());
        ab.setSimpleTitle(getString(R.string.account_photos_title));

        View view = inflater.inflate(R.layout.fragment_account_photos, container, false);

        // Snackbars anchor on the activity's coordinator layout, reached through getActivity,
        // rather than on this fragment's own view.
        coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);

        // request for hidden password
        final View hiddenPasswordView = inflater.inflate(R.layout.dialog_edit_text, container, false);
        // The dialog's view is inflated here, once per view creation, so the load callbacks below
        // can fill the same EditText that the dialog later shows.
        final EditText hiddenPasswordEditText = (EditText)hiddenPasswordView.findViewById(R.id.edit_text);

        ImageButton takePhotoButton = (ImageButton)view.findViewById(R.id.take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles image capture; in
                // that case only a log line is written and the user sees nothing.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
// Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // createImageFile throws when the external files directory is unavailable
                        // or the file cannot be created. The catch shows a snackbar and leaves
                        // photoFile null, so no camera is started.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
// Error occurred while creating the File
                        Log.d("unseen", ex.toString());
                        Snackbar.make(coordinatorLayout, "Не удалось создать файл для фото", Snackbar.LENGTH_LONG).show();
                    }
// Continue only if the File was successfully created
                    if (photoFile != null) {
                        // getUriForFile needs the authority of a FileProvider configured for the
                        // app and a file inside one of its configured paths; otherwise it throws
                        // IllegalArgumentException. The content URI lets the camera app write the
                        // file without a raw file path.
                        Uri photoURI = FileProvider.getUriForFile(getContext(),
                            "ru.galbeto.messages.fileprovider",
                            photoFile);
                        // With EXTRA_OUTPUT the camera writes the full image into this file, so
                        // onActivityResult uses the stored path rather than the returned intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } else {
                    Log.d("unseen", "Sorry, no camera app found");
                }
            }
        });

        ImageButton selectSinglePhotoButton = (ImageButton)view.findViewById(R.id.select_single_photo);
        selectSinglePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking an existing photo is handled by another fragment that replaces this one
                // in frame_container. The transaction is on the back stack, so Back returns here.
                AccountPhotoSingleSelectFragment singleSelectFragment = new AccountPhotoSingleSelectFragment();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, singleSelectFragment, "fragment_account_photo_single_select")
                        .addToBackStack("fragment_account_photo_single_select")
                        .commit();
            }
        });

        // Restored path: the grids come straight from the parcel with no network call. cleanBoot
        // is checked again because detach and attach after a delete rerun onCreateView but not
        // onCreate, which leaves fromSavedInstanceState unchanged.
        if (fromSavedInstanceState && !cleanBoot) {
            hiddenPassword = userCategorizedPhotos.getHiddenPassword();
            hiddenPasswordEditText.setText(hiddenPassword);
            hiddenPasswordEditText.setSelection(hiddenPassword.length());
            createPhotoGridViews(inflater, container, view, userCategorizedPhotos);
        }
        else {
            // Fetch path: the callbacks arrive later, so each one first checks isAdded and returns
            // if the fragment has left its activity, because getString, getActivity and the
            // snackbar need it attached.
            HTTP http = new HTTP();
            http.getPhotos(new LoadCallback() {
                @Override
                public void onSuccess(JSONObject responseJson) {
                    if (!isAdded()) { return; }
                    userCategorizedPhotos = new UserCategorizedPhotos(responseJson);
                    hiddenPassword = userCategorizedPhotos.getHiddenPassword();
                    hiddenPasswordEditText.setText(hiddenPassword);
                    // setSelection puts the cursor after the last character of the loaded
                    // password.
                    hiddenPasswordEditText.setSelection(hiddenPassword.length());
                    // inflater, container and view are the ones captured from this onCreateView
                    // call, so the grids go into the view that started the request.
                    createPhotoGridViews(inflater, container, view, userCategorizedPhotos);
                }
                @Override
                public void onError(String m) {
                    Log.d("unseen2", "onError()!!");
                    if (!isAdded()) { return; }
                    Snackbar.make(coordinatorLayout, m, Snackbar.LENGTH_LONG).show();
                }
                @Override
                public void onConnectionError(String m) {
                    Log.d("unseen2", "onConnectionError(): " + m);
                    if (!isAdded()) { return; }
                    Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        // hidden password dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is created once per view. Its positive button saves the password through
        // HTTP, and its negative button reverts the field.
        builder.setTitle(R.string.dialog_title_edit)
            .setView(hiddenPasswordView)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The field's text becomes the new password and is sent at once. The snackbar
                    // then reports success, the server's error message, or that there is no
                    // internet.
                    hiddenPassword = hiddenPasswordEditText.getText().toString();
                    HTTP http = new HTTP();
                    http.saveHiddenPhotoPassword(hiddenPassword, new LoadCallback() {
                        @Override
                        public void onSuccess(JSONObject responseJson) {
                            if (!isAdded()) { return; }
                            final Snackbar confirmSnackbar = Snackbar.make(coordinatorLayout, getString(R.string.account_photos_password_saved), Snackbar.LENGTH_LONG);
                            confirmSnackbar.show();
                        }
                        @Override
                        public void onError(String m) {
                            if (!isAdded()) { return; }
                            final Snackbar confirmSnackbar = Snackbar.make(coordinatorLayout, m, Snackbar.LENGTH_LONG);
                            confirmSnackbar.show();
                        }
                        @Override
                        public void onConnectionError(String m) {
                            if (!isAdded()) { return; }
                            final Snackbar confirmSnackbar = Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG);
                            confirmSnackbar.show();
                        }
                    });
                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                // Cancel restores the last loaded or submitted password into the field, with the
                // cursor at its end, so reopening the dialog does not show the discarded text.
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    hiddenPasswordEditText.setText(hiddenPassword);
                    hiddenPasswordEditText.setSelection(hiddenPassword.length());
                }
            });
        hiddenPasswordDialog = builder.create();

        return view;
    }

    /**
     * Asks the media scanner to index the new photo by broadcasting its file URI. It reads
     * mCurrentPhotoPath, so createImageFile must have set it first.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
        Log.d("unseen", "getActivity().sendBroadcast(mediaScanIntent)");
    }

    private void setPic() {
        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();

// Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

// Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

// Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        mImageView.setImageBitmap(bitmap);
    }

    /** Opens the screen that uploads the picture at photoPath. */
    static void addSinglePhoto(FragmentManager fm, String photoPath) {
        // When fm is null nothing is opened; getFragmentManager returns null once the calling
        // fragment is detached. The path travels in the arguments under "photo_path".
        Bundle args = new Bundle();
        args.putString("photo_path", photoPath);
        AccountPhotoAddSingleFragment photoAddSingleFragment = new AccountPhotoAddSingleFragment();
        photoAddSingleFragment.setArguments(args);
        if (fm != null) {
            fm
                .beginTransaction()
                .replace(R.id.frame_container, photoAddSingleFragment, "fragment_account_photo_add_single")
                .addToBackStack("fragment_account_photo_add_single")
                .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The shot is scanned into the gallery first and then handed,
        // by path, to the upload screen.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Log.d("unseen", "file path:" + mCurrentPhotoPath);
            galleryAddPic();
            addSinglePhoto(getFragmentManager(), mCurrentPhotoPath);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
        String imageFileName = "BRO_" + timeStamp + "_";
        // getExternalFilesDir gives the app's own pictures directory and returns null when shared
        // storage is unavailable. That case becomes an IOException, so the caller's catch handles
        // it.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("external storage unavailable");
        }
        Log.d("unseen", "StorageDir:" + storageDir.toString());
        // These checks only log the directory's state; if the directory cannot be written, it is
        // createTempFile below that fails.
        if (storageDir.exists()) {
            Log.d("unseen", "StorageDir:" + storageDir.toString() + " exists");
            if (storageDir.canWrite()) {
                Log.d("unseen", "StorageDir:" + storageDir.toString() + " writable");
            }
            else {
                Log.d("unseen", "StorageDir:" + storageDir.toString() + " not writable");
            }
        }
        else {
            Log.d("unseen", "StorageDir:" + storageDir.toString() + " doesnt exist");
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        Log.d("unseen", "createTempFile:" + storageDir.toString());
        // Remember the path for the gallery scan and the result handling
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_photos, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Choosing the menu item only shows the dialog; the event is still passed to super, and
        // super's result is returned.
        if (item.getItemId() == R.id.action_hidden_photos_password) {
            hiddenPasswordDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the photos are not valid it returns at once, leaving the wrapper empty and the delete
     * dialog unbuilt.
     */
    public void createPhotoGridViews(LayoutInflater inflater, ViewGroup container, View rootView, final UserCategorizedPhotos photos) {
        if (!photos.isValid()) {
            return;
        }
        Log.d("unseen", "createPhotoGridViews");
        final LinearLayout photosWrapper = (LinearLayout)rootView.findViewById(R.id.photos_wrapper);
        // Each category gets its own inflated title-and-grid layout, adapter and click listener,
        // appended to photos_wrapper in category order.
        for (int i=0; i<photos.size(); i++) {
            Log.d("unseen", photos.getCategoryName(i));
            Log.d("unseen", photos.getCategoryPhotos(i).toString());
            LinearLayout photosCategory = (LinearLayout)inflater.inflate(R.layout.photos_gridview_with_title, container, false);
            ((TextView)photosCategory.findViewById(R.id.title)).setText(photos.getCategoryName(i));
            ExpandableGridView photosView = (ExpandableGridView)photosCategory.findViewById(R.id.photos);
            // Every adapter is given the same progressView and emptyView from the root view.
            AccountPhotosAdapter photosAdapter = new AccountPhotosAdapter(getActivity().getApplicationContext(), R.layout.list_row_account_photos, rootView.findViewById(R.id.progressView), rootView.findViewById(R.id.emptyView));
            photosAdapter.addAll(photos.getCategoryPhotos(i));
            photosView.setExpanded(true);
            photosView.setAdapter(photosAdapter);
            // All grids share one listener, which reads the tapped photo from the adapter of
            // whichever grid raised the event.
            photosView.setOnItemClickListener(photoEditClickListener);
            photosAdapter.notifyDataSetChanged();
            photosWrapper.addView(photosCategory);
        }
        // The delete dialog is built after the grids. One listener serves both buttons and tells
        // them apart by the button constant.
        deleteNotApprovedPhotoDialog = new AlertDialog.Builder(getContext())
                .setTitle("Удалить фото?")
                .setMessage("Фотография была отклонена модератором, ее можно только удалить.")
                .setPositiveButton("Удалить", deleteDialogClickListener)
                .setNegativeButton("Отмена", deleteDialogClickListener)
                .create();
    }

    private AdapterView.OnItemClickListener photoEditClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // parent.getAdapter() is the tapped grid's AccountPhotosAdapter, so position indexes
            // that category's photos.
            AccountPhotosAdapter adapter = (AccountPhotosAdapter) parent.getAdapter();
            photoClicked = adapter.getItem(position);
            if (photoClicked == null) {
                Log.e("unseen", "no account photo");
                return;
            } else if (photoClicked.isDisapproved()) {
                // A disapproved photo can only be deleted, as the dialog's message says, so it
                // opens the delete dialog instead of the editor.
                deleteNotApprovedPhotoDialog.show();
            } else {
                // The editor gets the photo's oid under "photo_oid". The transaction has no tag
                // and an unnamed back-stack entry, so Back returns here.
                Bundle args = new Bundle();
                args.putLong("photo_oid", photoClicked.getOid());
                Fragment fragment = new AccountPhotoEditFragment();
                fragment.setArguments(args);

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        }
    };

    private DialogInterface.OnClickListener deleteDialogClickListener =  new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int choice) {
            // choice is the button constant. BUTTON_NEGATIVE does nothing beyond the dialog's own
            // dismissal.
            switch (choice){
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d("unseen", "delete photo");
                    HTTP http = new HTTP();
                    // photoClicked is the photo whose tap opened this dialog.
                    http.deleteUserPhoto(photoClicked.getOid(), new LoadCallback() {
                        @Override
                        public void onSuccess(JSONObject responseJson) {
                            if (!isAdded()) { return; }
                            // cleanBoot must be set before the reattach. The attach reruns
                            // onCreateView, which then skips any saved photos and fetches a list
                            // that no longer has the deleted one.
                            cleanBoot = true;
                            // The fragment is looked up by the tag "fragment_account_photos",
                            // which the code that added it must have used. Detach followed by
                            // attach in one transaction destroys and recreates only its view.
                            Fragment fragment = getFragmentManager().findFragmentByTag("fragment_account_photos");
                            FragmentTransaction ftr = getFragmentManager().beginTransaction();
                            ftr.detach(fragment);
                            ftr.attach(fragment);
                            ftr.commit();
                            Toast toast = Toast.makeText(getActivity(), "Фото удалено", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        @Override
                        public void onError(String m) {
                            if (!isAdded()) { return; }
                            Snackbar.make(coordinatorLayout, m, Snackbar.LENGTH_LONG).show();
                        }
                        @Override
                        public void onConnectionError(String m) {
                            if (!isAdded()) { return; }
                            Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                        }
                    });
                    break;
                case  DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };
}
