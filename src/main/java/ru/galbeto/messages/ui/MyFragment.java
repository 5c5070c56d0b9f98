/*
 * Base fragment for regular screens that run either with or without the action bar. Before a new
 * view is built it restores the fullScreen flag, hides the activity's no-internet bar, shows or
 * hides the action bar to match and raises the pending update dialog. When a load fails,
 * noInternet swaps this fragment in frame_container for a NoInternetFragment that is told which
 * fragment it replaced, while setIsTopLevel and setFullScreen set the navigation button and the
 * bar mode.
 */
package ru.galbeto.messages.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.NoInternetFragment;
import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.util.MyLog;

public class MyFragment extends MyFragmentCommon {
    private static final String KEY_FULL_SCREEN = "fullScreen";
    private Boolean isTopLevel = false;
    private Boolean fullScreen = false;
    private Bundle args = getArguments();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restored here rather than in onCreate so the flag is in place before the action bar is
        // shown or hidden below.
        if (savedInstanceState != null) fullScreen = savedInstanceState.getBoolean(KEY_FULL_SCREEN);

        MyLog.d("super.onCreateView() called in MyFragment");

        ((MainActivity)getActivity()).hideNoInternetBar();

        // Включаем action bar, если вышли с какого-то другого полноэкранного фрагмента
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Exactly one of these two runs when the activity has an action bar, so a fragment entered
        // after a full-screen one gets the bar back, and the reverse.
        if (!fullScreen && actionBar != null) actionBar.show();
        if (fullScreen && actionBar != null) actionBar.hide();
        if (AppController.showDialogUpdateAvailable) showAlertDialog();

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    public void noInternet() {
        Log.d("unseen2", "noInternet is called");
        Fragment f = new NoInternetFragment();
        Bundle b = new Bundle();
        // The NoInternetFragment receives this fragment's tag under fragment, its top-level flag
        // under isTopLevel and, if present, its arguments under args.
        b.putString("fragment", getTag());
        b.putBoolean("isTopLevel", isTopLevel);
        // Arguments are read now so the bundle passed on is the one currently set.
        args = getArguments();
        if (args != null) b.putBundle("args", args);
        f.setArguments(b);

        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            try {
                // The replacement goes on the back stack under fragment_no_internet, so Back
                // returns to this fragment.
                fm.beginTransaction().replace(R.id.frame_container, f, "fragment_no_internet").addToBackStack("fragment_no_internet").commit();
            } catch (IllegalStateException ex) {
                Log.d("unseen", "fragmentManager.commit() after onSaveInstanceState()");
            }
        }
    }


    public void noInternetBar() {
        Activity activity = getActivity();
        if (activity != null) {

            RelativeLayout layoutView = (RelativeLayout) activity.findViewById(R.id.no_internet_footer);
            layoutView.setVisibility(View.VISIBLE);
            Button retry = (Button) activity.findViewById(R.id.retry);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }


    /**
     * Null is ignored; otherwise the fragment must be attached to a MainActivity, as getActivity()
     * is cast without a check.
     */
    public void setIsTopLevel(Boolean aIsTopLevel){
        if (aIsTopLevel == null) return;
        isTopLevel = aIsTopLevel;
        if (aIsTopLevel) ((MainActivity)getActivity()).setHomeButton();
        else ((MainActivity)getActivity()).setBackButton();
    }


    /**
     * Only stores the flag, and only while attached and given a non-null value; the action bar
     * changes the next time onCreateView runs.
     */
    public void setFullScreen(Boolean b) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (b == null || activity == null) return;
        fullScreen = b;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated fragment keeps the same bar mode; onCreateView reads it back.
        outState.putBoolean(KEY_FULL_SCREEN, fullScreen);
        super.onSaveInstanceState(outState);
    }



}
