/*
 * Dialog that asks for a password and passes the entered text to a StringCallback set through
 * setCallback; Cancel, or Continue with an empty field, closes it with no callback.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.StringCallback;

public class EnterUserPasswordDialog extends DialogFragment
{
    private EditText password;
    private StringCallback stringCallback;

    @Override
    public void onStart()
    {
        super.onStart();
        // The custom layout exists only once super.onStart has shown the dialog, so the field is
        // looked up here rather than in onCreateDialog.
        password = (EditText) getDialog().findViewById(R.id.password);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Введите пароль");
        builder.setView(R.layout.dialog_enter_user_password);
        builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no callback set or an empty field, the button still closes the dialog and
                // nothing is reported.
                if (stringCallback != null && password.getText().toString().length() > 0)
                    stringCallback.onSuccess(password.getText().toString());
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) dialog.dismiss();
            }
        });

        return builder.create();
    }


    public void setCallback(StringCallback stringCallback)
    {
        this.stringCallback = stringCallback;
    }
}
