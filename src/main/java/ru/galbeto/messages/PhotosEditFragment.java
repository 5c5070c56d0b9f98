/*
 * Placeholder screen for photo editing with one button that opens the site's photo-editing page in
 * an external browser. The request is signed in through the site's auth page with the account
 * email and password from AppController. If no browser can handle the intent, a snackbar explains
 * that instead.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

/**
 * редактирование фото через браузер
 */
public class PhotosEditFragment extends MyFragment {

	/**
	 * Taken from the activity so the snackbar below attaches to the shared coordinator.
	 */
	private CoordinatorLayout coordinatorLayout;

	public PhotosEditFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // Marks the screen as not top-level, as the other pushed screens do.
        setIsTopLevel(false);

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_under_construction, container, false);

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Мои фотографии");


        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        ((Button)rootView.findViewById(R.id.run_in_browser))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Email and password each pass through Uri.encode, so characters such as &
                        // or = stay inside their own query values.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://datingsite.example/auth.php?email="+ Uri.encode(AppController.getEmail())+"&passwd="+ Uri.encode(AppController.getPassword())+"&url=/edit_home.php?afolder=photo"));
                        // Resolving first avoids ActivityNotFoundException on devices with no
                        // browser.
                        if (i.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                            startActivity(i);
                        }else{
                            Snackbar.make(coordinatorLayout,"Извините, браузер не найден",Snackbar.LENGTH_LONG).show();
                        }
                    }
                });

    return rootView;
    }









}
