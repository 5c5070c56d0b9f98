/*
 * DialogFragment that builds an AlertDialog from the title and text given through setters. The
 * target fragment and request code that receive the answer come from setTargetFragment. Both
 * strings are written in onSaveInstanceState and read back in onCreateDialog, so a dialog rebuilt
 * by the framework shows the same words.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import ru.galbeto.messages.R;

/**
 * Yes/no question. OK reports Activity.RESULT_OK to the target fragment's onActivityResult under
 * the target request code; Cancel only closes the dialog.
 */
public class ConfirmDialog extends DialogFragment
{
    /**
     * Bundle keys shared by onSaveInstanceState and onCreateDialog.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";

    private String title;
    private String text;

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Title and text are set before show(), so a recreated dialog takes them from saved state.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(KEY_TITLE);
            text = savedInstanceState.getString(KEY_TEXT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no target, the click does nothing beyond the button's own dismissal. With a
                // target, its onActivityResult gets RESULT_OK and null data.
                Fragment target = getTargetFragment();
                if (target != null) {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Super runs first, then the two strings are saved under the keys onCreateDialog reads; a
        // null string is saved as null.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_TEXT, text);
    }
}
