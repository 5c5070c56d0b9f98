/*
 * Dialog with two tappable rows for a saved login: a tap reports DELETE_CREDITS (1) or
 * DELETE_PASSWORD (0) to the IntegerCallback and closes the dialog. The rows are found and wired
 * in onStart, after the shown dialog has built its layout, and the password row is hidden when the
 * login has no password.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.model.LoginMultiUser;

public class ManageCreditsDialog extends DialogFragment
{
    public static int DELETE_PASSWORD = 0;
    public static int DELETE_CREDITS = 1;

    private TextView deleteCredits;
    private TextView deletePassword;
    private IntegerCallback integerCallback;
    /**
     * setLoginMultiUser and setCallback must both be called before showing, since onStart and the
     * clicks use them. A dialog made again by the system (after a rotation) has neither and
     * closes itself.
     */
    private LoginMultiUser loginMultiUser;

    public void setLoginMultiUser(LoginMultiUser loginMultiUser)
    {
        this.loginMultiUser = loginMultiUser;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (loginMultiUser == null) {
            dismiss();
            return;
        }
        deleteCredits = (TextView) getDialog().findViewById(R.id.delete_credits);
        deletePassword = (TextView) getDialog().findViewById(R.id.delete_password);

        // Null and empty count alike: with no password stored the password row is hidden, leaving
        // the credits row alone.
        if (loginMultiUser.getPassword() == null || loginMultiUser.getPassword().length() == 0) {
            deletePassword.setVisibility(View.GONE);
        }

        // Listeners are set again on each onStart, replacing the previous ones, and each dismisses
        // right after reporting, so one tap yields one result.
        deleteCredits.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                integerCallback.onSuccess(DELETE_CREDITS);
                ManageCreditsDialog.this.dismiss();
            }
        });

        deletePassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                integerCallback.onSuccess(DELETE_PASSWORD);
                ManageCreditsDialog.this.dismiss();
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No title or buttons: the layout's rows are the actions, and Back cancels with no result.
        builder.setView(R.layout.dialog_manage_credits);
        return builder.create();
    }


    public void setCallback(IntegerCallback integerCallback)
    {
        this.integerCallback = integerCallback;
    }
}
