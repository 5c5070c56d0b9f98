/*
 * Shows the device's images in a grid, newest first. A tap passes the adapter's item to
 * AccountPhotosFragment.addSinglePhoto. Reading MediaStore needs READ_EXTERNAL_STORAGE: if the
 * permission is already granted the list loads at once, and otherwise the fragment requests it and
 * onRequestPermissionsResult either loads the list or shows a message. The adapter is handed the
 * progress and empty views, and loadPhotos fills it with file paths.
 */
package ru.galbeto.messages;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import ru.galbeto.messages.adapter.AccountPhotoSingleSelectAdapter;
import ru.galbeto.messages.ui.MyFragment;

/**
 * Lists the pictures on the device, newest first; a tap opens AccountPhotoAddSingleFragment.
 */
public class AccountPhotoSingleSelectFragment extends MyFragment {

    /**
     * Request code checked in onRequestPermissionsResult to recognise this fragment's own
     * permission request.
     */
    private static final int REQUEST_READ_STORAGE = 1;
    private AccountPhotoSingleSelectAdapter adapter;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
        View rootView = inflater.inflate(R.layout.fragment_account_photo_single_select, container, false);
        new ActionBar(getActivity()).setSimpleTitle("Выбрать фото");
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        GridView photosView = (GridView) rootView.findViewById(R.id.photos);
        // The adapter gets the application context plus the progress and empty views, and it owns
        // their visibility.
        adapter = new AccountPhotoSingleSelectAdapter(getActivity().getApplicationContext(),
                R.layout.list_row_account_photos,
                rootView.findViewById(R.id.progressView),
                rootView.findViewById(R.id.emptyView));
        photosView.setAdapter(adapter);
        photosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AccountPhotosFragment.addSinglePhoto(getFragmentManager(), adapter.getItem(position));
            }
        });

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        } else {
            // The fragment's own requestPermissions is used, so the answer comes back to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ignores other request codes, and ignores a result that arrives before onCreateView has
        // created the adapter.
        if (requestCode != REQUEST_READ_STORAGE || adapter == null) return;
        // An empty grantResults array, which occurs when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPhotos();
        } else {
            // On denial the grid is refreshed without being filled, and a message explains why no
            // photos appear.
            adapter.notifyDataSetChanged();
            Snackbar.make(coordinatorLayout, "Нет доступа к фотографиям", Snackbar.LENGTH_LONG).show();
        }
    }

    private void loadPhotos() {
        ArrayList<String> paths = new ArrayList<>();
        // Only the file path column is read, so each row yields one path string.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            // Throws if the provider has no DATA column, instead of returning -1.
            int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(column);
                // Rows without a path are skipped, so the adapter never receives null.
                if (path != null) paths.add(path);
            }
            cursor.close();
        } else {
            Log.d("unseen", "AccountPhotoSingleSelectFragment: no media cursor");
        }
        // A null cursor still reaches this point with an empty list, so the adapter is always
        // filled and refreshed.
        adapter.fill(paths);
        adapter.notifyDataSetChanged();
    }
}
