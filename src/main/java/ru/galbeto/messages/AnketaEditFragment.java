/*
 * Shows a placeholder layout whose button opens the profile edit page in an external browser. It
 * sends the stored email and password as query parameters, with the edit page path as the url
 * parameter. If no app can open the link, a snackbar says no browser was found.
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

public class AnketaEditFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);
        View view = inflater.inflate(R.layout.fragment_under_construction, container, false);
        ActionBar ab = new ActionBar(getActivity());
        ab.setSimpleTitle("Моя анкета");
        coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);
        // profile editing is opened on the site in a browser

        final Button run_in_browser_button = (Button)view.findViewById(R.id.run_in_browser);
        run_in_browser_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes each value, so characters such as & or + in the email or
                // password cannot split or alter the query; for example, a+b becomes a%2Bb.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://dating-site.example/auth.php?email=" + Uri.encode(AppController.getEmail()) + "&passwd=" + Uri.encode(AppController.getPassword()) + "&url=/edit_home.php"));

                // resolveActivity returns null when no installed app handles ACTION_VIEW for this
                // URI. startActivity would then throw ActivityNotFoundException, so the snackbar
                // is shown instead.
                if (intent.resolveActivity(AppController.appContext.getPackageManager()) != null) {
                    startActivity(intent);
                }
                else { // no browser found
                    int duration = Snackbar.LENGTH_LONG;
                    final Snackbar confirmSnackbar = Snackbar.make(coordinatorLayout, "Извините, браузер не найден", duration);
                    confirmSnackbar.show();
                }
            }
        });

        return view;
    }
}
