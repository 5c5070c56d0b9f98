/*
 * Screen shown when there is no network. Its reload button checks connectivity again. If the
 * connection is back, it pops the back stack to return to the previous screen. Expects to be
 * opened through a back-stack transaction with an "isTopLevel" boolean argument.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;

public class NoInternetFragment extends MyFragment {

	private CoordinatorLayout coordinatorLayout;

	public NoInternetFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("unseen2", "onCreateView NoInternetFragment()");

    View rootView = inflater.inflate(R.layout.fragment_no_internet, container, false);

    // getArguments() must not be null here or this line throws; a missing "isTopLevel" key reads
    // as false.
    setIsTopLevel(getArguments().getBoolean("isTopLevel"));

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Нет интернета");

        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);


        final Button reload = (Button) rootView.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While still offline the screen stays and only a snackbar is shown.
                if(!AppController.isNetworkAvailable()){
                    Snackbar.make(coordinatorLayout,getString(R.string.no_internet_still_no), Snackbar.LENGTH_LONG).show();
                    return;
                }

                FragmentManager fm = getFragmentManager();
                // popBackStack is asynchronous, and it is skipped when the fragment has no
                // manager.
                if(fm!=null) fm.popBackStack();
            }
        });


        return rootView;
    }







}
