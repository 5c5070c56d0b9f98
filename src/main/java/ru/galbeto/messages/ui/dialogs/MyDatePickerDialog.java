/*
 * Date picker fragment that opens eighteen years before today and sends the picked date, formatted
 * by LocaleController, to the target fragment's onActivityResult under DATE with result code 0.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import ru.galbeto.messages.app.LocaleController;
import ru.galbeto.messages.callbacks.StringCallback;

public class MyDatePickerDialog extends DialogFragment
{

    public static final String DATE = "date";

    private StringCallback callback = null;

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            Intent intent = new Intent();
            // The month is zero-based as in Calendar and goes to the formatter unchanged, so March
            // 5 arrives as (5, 2, year).
            intent.putExtra(DATE, LocaleController.getFullFormatDate(view.getDayOfMonth(), view.getMonth(), view.getYear()));
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Calendar cal = Calendar.getInstance();
        // Same day and month as today with only the year moved back; the user can still pick any
        // date.
        int year = cal.get(Calendar.YEAR) - 18;
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }
}
