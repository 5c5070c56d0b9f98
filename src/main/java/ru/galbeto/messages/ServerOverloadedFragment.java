/*
 * Shows a full-screen countdown before the user may retry. The action bar is hidden and the side
 * drawer locked while the screen is up. The deadline endTime is fixed once, 30 seconds ahead, and
 * is kept in the saved state so that recreating the fragment continues the same countdown.
 * timerRunnable redraws the time on timerHandler every 500 ms until the deadline passes, then
 * shows its final text and enables the retry button. onPause cancels the pending ticks and sets
 * needRestart, and onResume uses that flag to post the runnable again.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

public class ServerOverloadedFragment extends MyFragment {
	private android.support.v7.app.ActionBar actionBar;
	/**
	 * Set by onPause and cleared by onResume, so the timer is reposted only after it was actually
	 * stopped.
	 */
	private Boolean needRestart = false;
	/**
	 * Absolute wall-clock deadline in milliseconds; 0 means no deadline has been chosen yet.
	 */
	private Long endTime = 0L;
	private TextView timerTextView;
	private Button retry;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen(true);
		Log.d("unseen2", "ServerOverloaded onCreate()");
		if (savedInstanceState != null) {
			// getLong returns 0 when the key is absent, which onCreateView treats as unset.
			endTime = savedInstanceState.getLong("endTime");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("unseen2", "ServerOverloaded onCreateView()");
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		DrawerLayout drawer	= (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
		UiHelper.drawerLock(drawer);

		View v = inflater.inflate(R.layout.fragment_server_overloaded, container, false);

		timerTextView = (TextView)v.findViewById(R.id.timerTextView);
		int defaultInterval = 30000;
		if (endTime == null || endTime == 0) {
			// Example: if now is 1,000,000, endTime becomes 1,030,000.
			endTime = System.currentTimeMillis() + defaultInterval;
		}
		// Posted rather than run directly, so the first tick runs after this method returns and
		// timerTextView is already assigned.
		timerHandler.post(timerRunnable);

		retry = (Button)v.findViewById(R.id.button);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing AppController.stopLoading before going back lets loading resume on the
				// previous screen.
				AppController.stopLoading = false;
				DrawerLayout drawer	= (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
				UiHelper.drawerUnlock(drawer);
				getActivity().onBackPressed();
			}
		});
		return v;
	}

	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Example: with 95,400 ms left, seconds is 95, minutes is 1, seconds becomes 35, and
			// the text is "1:35".
			long millis = endTime - System.currentTimeMillis();
			// Past the deadline nothing is reposted, so the loop ends here.
			if (millis < 0) {
				if (timerTextView != null) {
					timerTextView.setText("Сейчас");
				}
				if (retry != null) {
					retry.setEnabled(true);
				}
			} else {
				int seconds = (int) (millis / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				if (timerTextView != null) {
					timerTextView.setText(String.format(Locale.US, "%d:%02d", minutes, seconds));
					// The repost sits inside the null check, so ticks stop once the text view is
					// gone.
					timerHandler.postDelayed(this, 500);
				}

			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Log.d("unseen2", "ServerOverloaded onResume()");
		if (needRestart) {
			if (timerHandler != null && timerRunnable != null) {
				timerHandler.post(timerRunnable);
				needRestart = false;
			}
		}
	}

	@Override
	public void onPause() {
		Log.d("unseen2", "ServerOverloaded onPause()");
		super.onPause();
		needRestart = true;
		// endTime is left as it is, so time spent paused still counts toward the deadline.
		timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("unseen2", "ServerOverloaded onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		if (endTime != null) {
			outState.putLong("endTime", endTime);
		}
	}

}
