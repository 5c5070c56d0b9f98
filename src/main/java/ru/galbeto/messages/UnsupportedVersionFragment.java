/*
 * Full-screen notice shown when the installed app version is no longer accepted. The action bar is
 * hidden and the drawer locked. The only button passes a store URI for this package to
 * UpdateApp.updateNow. If no activity can open it, a Snackbar on the activity's coordinator layout
 * tells the user so.
 */
package ru.galbeto.messages;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.galbeto.messages.app.UpdateApp;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

public class UnsupportedVersionFragment extends MyFragment {
	private android.support.v7.app.ActionBar actionBar;
	private CoordinatorLayout coordinatorLayout;


	public UnsupportedVersionFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("unseen2", "UnsupportedVersionFragment onCreateView()");
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		DrawerLayout drawer	= (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
		// Nothing in this class unlocks the drawer, so the side menu stays unavailable while this
		// screen is shown.
		UiHelper.drawerLock(drawer);

		View v = inflater.inflate(R.layout.fragment_unsupported_version, container, false);
		// Looked up in the activity, not the inflated view, because the Snackbar is anchored to
		// the host's coordinator layout.
		coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);
		Button update = (Button)v.findViewById(R.id.update);
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UpdateApp updateApp = new UpdateApp(getActivity());
				try {
					updateApp.updateNow("market://details?id=ru.galbeto.messages");
				} catch(ActivityNotFoundException e) {
					Snackbar.make(coordinatorLayout,"Извините, PlayMarket не найден", Snackbar.LENGTH_LONG).show();
				}
			}
		});
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
