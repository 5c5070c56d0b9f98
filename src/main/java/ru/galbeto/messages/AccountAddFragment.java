/*
 * Shows a secondary screen whose one action opens the account page in an external browser. The
 * stored email and password are URL-encoded into the query string of that address. If no installed
 * app can handle the link, a long snackbar says so instead.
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

public class AccountAddFragment extends MyFragment {

    /**
     * Snackbar anchor, looked up in the hosting activity rather than in this fragment's own
     * layout.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
        final View rootView = inflater.inflate(R.layout.fragment_under_construction,
                container,
                false);
        // title
        new ActionBar(getActivity()).setSimpleTitle("Пополнить счет");
        // get coordinatorLayout
        coordinatorLayout = (CoordinatorLayout) getActivity()
                .findViewById(R.id.coordinatorLayout);
        // open the account page in a browser
        final Button btn = (Button) rootView.findViewById(R.id.run_in_browser);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uri.encode escapes characters that would otherwise split the query, so a
                // password like a&b is sent as a%26b and stays one value.
                final Intent intent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse("http://dating.example/auth.php?email="
                        + Uri.encode(AppController.getEmail()) + "&passwd="
                        + Uri.encode(AppController.getPassword()) + "&url=/account.php"));
                // resolveActivity returns null when nothing can handle ACTION_VIEW for this URI,
                // and startActivity would then throw ActivityNotFoundException, so the check has
                // to come first.
                if (intent.resolveActivity(AppController
                        .appContext.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Snackbar.make(coordinatorLayout, "Извините, браузер не найден",
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        });

        return rootView;
    }

}
