/*
 * Confirmation dialog for leaving with a save-password checkbox: Exit reports SAVE_PASSWORD (1) or
 * DONT_SAVE_PASSWORD (0) to the IntegerCallback given by setCallback, and Cancel just closes.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;

public class ExitDialog extends DialogFragment
{
    public static int SAVE_PASSWORD = 1;
    public static int DONT_SAVE_PASSWORD = 0;

    private CheckBox savePassword;
    private IntegerCallback integerCallback;

    @Override
    public void onStart()
    {
        super.onStart();
        // Looked up after super.onStart because the layout's views exist only once the dialog is
        // shown; the Exit listener reads this field.
        savePassword = (CheckBox) getDialog().findViewById(R.id.save_password);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Выйти из meetsite.example?");
        builder.setView(R.layout.dialog_exit);
        builder.setPositiveButton("Выход", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a callback Exit acts like Cancel: the dialog closes and nothing is
                // reported.
                if (integerCallback != null) {
                    if (savePassword.isChecked()) {
                        integerCallback.onSuccess(SAVE_PASSWORD);
                    } else {
                        integerCallback.onSuccess(DONT_SAVE_PASSWORD);
                    }
                }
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


    public void setCallback(IntegerCallback integerCallback)
    {
        this.integerCallback = integerCallback;
    }
}
