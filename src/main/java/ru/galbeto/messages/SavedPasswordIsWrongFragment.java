/*
 * A full-screen page, with the action bar hidden and the drawer locked, shown when the saved
 * password has been rejected. Its single button deletes the stored password for the current email
 * from CacheStorage, empties the password in AppController's preferences, and asks MainActivity to
 * show the login screen.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.util.CacheStorage;

/**
 * Full-screen page shown when the server rejects the saved password; its button forgets the
 * saved password and opens the login screen.
 */
public class SavedPasswordIsWrongFragment extends MyFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the page as full screen before its view is created.
        setFullScreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("unseen", "SavedPasswordIsWrongFragment onCreateView()");
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The action bar can be absent, and then nothing is hidden.
        if (actionBar != null) {
            actionBar.hide();
        }
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        UiHelper.drawerLock(drawer);

        View v = inflater.inflate(R.layout.fragment_saved_password_is_wrong, container, false);

        Button login = (Button) v.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account stays in the saved list without its password, so logging in to it
                // asks for the password again.
                new CacheStorage(AppController.appContext).deletePassword(AppController.getEmail());
                // The password is stored as "", which getPassword cannot tell apart from a
                // password that was never set.
                AppController.setPassword("");
                ((MainActivity) getActivity()).displayLogin();
            }
        });
        return v;
    }
}
