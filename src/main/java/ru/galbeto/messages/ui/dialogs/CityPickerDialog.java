/*
 * Dialog fragment that lets the user pick an entry from a spinner filled from the server's
 * getCountries response and returns it to the target fragment. onCreateDialog inflates the layout
 * and creates the adapter; onCreateView then starts the request whose callback fills that adapter.
 * Pressing OK delivers the chosen label and its numeric key through the target fragment's
 * onActivityResult, with the caller's request code and result code 0.
 */
package ru.galbeto.messages.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.adapter.AlertDialogSimpleAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;

public class CityPickerDialog extends DialogFragment
{
    /**
     * Extra names in the result intent: CITY holds the shown label, CITY_CODE the key as an int.
     */
    public static final String CITY = "CITY";
    public static final String CITY_CODE = "CITY_CODE";

    private View rootView;
    private AlertDialogSimpleAdapter adapter;

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The callback relies on onCreateDialog having already set adapter; errors are only
        // logged, which leaves the spinner empty.
        new HTTP().getCountries(new CallbackJSON()
        {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Log.d("unseen", "JSON countries: " + response.toString());
                    // Expects the rows under object.options; the adapter reads from them the keys
                    // and values that getKey and getValue return later.
                    adapter.setOptionsJSON(response.getJSONObject("object").getJSONArray("options"));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.d("unseen", "JSONException: " + e.toString());
                }
            }

            @Override
            public void onError(String error) {
                Log.e("unseen", "Error: " + error);
            }
        });
        // The content view comes from the builder in onCreateDialog, so this method just starts
        // the request and returns the base class's result.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the AlertDialog, not a container, holds the view.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_city_picker, null);
        final Spinner country = (Spinner) rootView.findViewById(R.id.country);
        adapter = new AlertDialogSimpleAdapter(AppController.appContext, R.layout.alert_dialog_simple_row);

        country.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Выберите город");
        builder.setView(rootView);
        builder.setPositiveButton("Ок", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is chosen until the places have arrived.
                int position = country.getSelectedItemPosition();
                // An empty spinner reports -1, which this check turns into a plain close with no
                // result sent.
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(CITY, adapter.getValue(position));
                // The key must be a decimal integer string, so "12" reaches the target as the int
                // 12; the caller must set the target fragment before showing.
                intent.putExtra(CITY_CODE, Integer.parseInt(adapter.getKey(position)));
                getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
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


}
