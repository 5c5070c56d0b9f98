/*
 * Shows a full-screen waiting screen until the user's email is confirmed. The reload button asks
 * the server whether the email is confirmed. When it is, the code clears
 * AppController.stopLoading, broadcasts user-info and folder updates, replaces this screen with
 * AccountFragment, shows the action bar and unlocks the drawer. The exit button opens a
 * ConfirmDialog that targets this fragment with REQUEST_CODE_LOGOUT, and onActivityResult handles
 * that code by logging the user out.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;
import ru.galbeto.messages.ui.dialogs.ConfirmDialog;
import ru.galbeto.messages.util.MyLog;

public class RegistrationEmailConfirmFragment extends MyFragment {

    private CoordinatorLayout coordinatorLayout;
    /**
     * Request code that links the exit ConfirmDialog's result back to onActivityResult.
     */
    private final int REQUEST_CODE_LOGOUT = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_registration_success, container, false);
        Bundle bundle = getArguments();
        // Arguments are optional; the greeting view is only made visible here, when
        // "justRegistered" is true, and otherwise keeps its visibility from the layout.
        if(bundle!=null){
            Boolean justRegistered = bundle.getBoolean("justRegistered", false);
            if(justRegistered){
                rootView.findViewById(R.id.hello).setVisibility(View.VISIBLE);
            }
        }
        coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);
        Button reload = (Button)rootView.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HTTP().isEmailConfirmed(new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response can arrive after the fragment has been detached, and this
                        // guard stops it from touching the activity or the snackbar then.
                        if(!isAdded()){
                            return;
                        }
                        try {
                            JSONObject object = response.getJSONObject("object");
                            // A missing "email_is_confirmed" key counts as not confirmed.
                            boolean emailIsConfirmed = object.has("email_is_confirmed") && object.getBoolean("email_is_confirmed");
                            if (emailIsConfirmed) {
                                // stopLoading is reset to false before leaving this screen, the
                                // same as on logout.
                                AppController.stopLoading = false;
                                Snackbar.make(coordinatorLayout, "Email подтвержден", Snackbar.LENGTH_LONG).show();
                                AccountFragment fragment = new AccountFragment();
                                FragmentManager fragmentManager = getFragmentManager();
                                Broadcast.updateUserInfo();
                                Broadcast.updateFolders();
                                // The fragment manager can be null if the fragment is detached.
                                // The broadcasts above are still sent, but no navigation happens.
                                if(fragmentManager!=null){
                                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                                    ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                                    DrawerLayout drawer = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
                                    UiHelper.drawerUnlock(drawer);
                                }
                            }else{
                                Snackbar.make(coordinatorLayout, "Email пока еще не подтвержден", Snackbar.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A response without an "object" field is only logged, so the user
                            // sees no message.
                            MyLog.e("isEmailConfirmed() ex: " + e.toString());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if(!isAdded()){
                            return;
                        }
                        Snackbar.make(coordinatorLayout, "Ошибка: " + error, Snackbar.LENGTH_LONG).show();
                        MyLog.e(error);
                    }

                    @Override
                    public void onConnectionError(String error) {
                        if(!isAdded()){
                            return;
                        }
                        // Connection failures show a fixed string resource instead of the error
                        // text.
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
        FloatingActionButton exit = (FloatingActionButton)rootView.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setTitle("Выйти");
                dialog.setText("Вы действительно хотите выйти?");
                // Setting the target fragment lets the dialog report back to this fragment's
                // onActivityResult with request code 1.
                dialog.setTargetFragment(RegistrationEmailConfirmFragment.this, REQUEST_CODE_LOGOUT);
                dialog.show(RegistrationEmailConfirmFragment.this.getFragmentManager(), "confirm_dialog");
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // For the logout request the result code is not examined. The host must be a
            // MainActivity, and logout(true) is called on it after stopLoading is cleared.
            case REQUEST_CODE_LOGOUT:
                AppController.stopLoading = false;
                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.logout(true);
                break;
            default:
                // Any other request code is only logged.
                MyLog.d("Not checked requestCode received");
        }
    }
}
