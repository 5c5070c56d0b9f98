/*
 * Base fragment for screens that stay usable offline: on each view creation it hides the
 * activity's no-internet bar, brings the action bar back and raises the pending update dialog.
 * Subclasses can show the activity's no-internet footer with showNoInternetBar, whose retry button
 * calls onRetry, which does nothing unless a subclass overrides it. setIsTopLevel switches
 * MainActivity between its home and back navigation buttons.
 */
package ru.galbeto.messages.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.galbeto.messages.MainActivity;
import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.callbacks.Retry;

public class AlwaysOnFragment extends MyFragmentCommon implements Retry {
    private Boolean isTopLevel = false;
    private Boolean fullScreen = false;
    private Bundle args = getArguments();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((MainActivity)getActivity()).hideNoInternetBar();

        // Включаем action bar, если вышли с какого-то другого полноэкранного фрагмента
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // fullScreen is never set in this class, so the bar is shown whenever it exists and is
        // currently hidden.
        if (actionBar != null  && !fullScreen && !actionBar.isShowing()) actionBar.show();
        // The flag stays true until the dialog is dismissed, so every view creation before then
        // shows the dialog again.
        if (AppController.showDialogUpdateAvailable) showAlertDialog();
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Does nothing once the fragment is detached; otherwise it expects the activity layout to
     * contain no_internet_footer and retry.
     */
    public void showNoInternetBar() {
        Activity activity = getActivity();
        if (activity != null) {
            RelativeLayout layoutView = (RelativeLayout) activity.findViewById(R.id.no_internet_footer);
            layoutView.setVisibility(View.VISIBLE);
            Button retry = (Button) activity.findViewById(R.id.retry);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to onRetry so a subclass decides what retrying means.
                    onRetry();
                }
            });
        }
    }


    public void hideNoInternetBar() {
        Activity activity = getActivity();
        if (activity != null) {
            RelativeLayout layoutView = (RelativeLayout) activity.findViewById(R.id.no_internet_footer);
            layoutView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRetry() {
    }

    /**
     * A null argument is ignored and leaves both the flag and the button unchanged; otherwise the
     * fragment must be attached to a MainActivity, since getActivity() is cast and used without a
     * check.
     */
    public void setIsTopLevel(Boolean aIsTopLevel){
        if (aIsTopLevel == null) return;
        isTopLevel = aIsTopLevel;
        if (aIsTopLevel) ((MainActivity)getActivity()).setHomeButton();
        else ((MainActivity)getActivity()).setBackButton();
    }

}
