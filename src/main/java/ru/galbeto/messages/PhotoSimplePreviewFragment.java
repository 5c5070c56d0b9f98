/*
 * Shows a single photo full-screen, loaded with Glide from a path given in the "photo_path"
 * argument. onCreate takes the path from the arguments on first creation, or from the saved bundle
 * after recreation. onSaveInstanceState writes it back under the same key, so the image survives
 * rotation.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class PhotoSimplePreviewFragment extends MyFragment {

    /**
     * One key serves both the creation arguments and the saved-state bundle.
     */
    private static String KEY_PHOTO_PATH = "photo_path";
    private String photoPath = "";
	private Boolean fromSavedInstanceState = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the arguments lacked the path, photoPath is null and nothing is saved, so a recreated
        // fragment gets null again.
        if (photoPath != null) {
            outState.putString(KEY_PHOTO_PATH, photoPath);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);

        } else {
            // Arguments are required on first creation; null arguments throw here.
            Bundle args = getArguments();
            photoPath = args.getString(KEY_PHOTO_PATH);
                fromSavedInstanceState = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);

        setIsTopLevel(false);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_photo_simple_preview, container, false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Просмотр фото");

        ImageView bigImage = (ImageView) rootView.findViewById(R.id.big);

        // Glide is bound to the application context, so the load follows the application's
        // lifetime instead of this fragment's.
        Glide.with(AppController.appContext).load(photoPath).into(bigImage);

        return rootView;
    }











}
