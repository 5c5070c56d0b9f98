/*
 * Supplies key/value options to a spinner or dialog list, showing each option's value in a
 * TextView inflated from the given layout. Options live in this class's own list, not in the
 * ArrayAdapter's store, so getCount, getItem and both view methods are overridden to read that
 * list. setOptions, setOptionsJSON and clearOptions all redraw after changing it, and getKey and
 * getValue let a caller read back the parts of a chosen option.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.model.AlertDialogSimpleOption;

public class AlertDialogSimpleAdapter extends ArrayAdapter<Map<String, String>> implements SpinnerAdapter {

    private Context context;
    private ArrayList<AlertDialogSimpleOption> options = new ArrayList<>();
    private int resource;
    private LayoutInflater inflater;

    public AlertDialogSimpleAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
    }

    /**
     * Keeps the caller's list itself, so a later setOptionsJSON appends into that same list.
     */
    public AlertDialogSimpleAdapter(Context context, int resource, ArrayList<AlertDialogSimpleOption> options) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.options = options;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
        }
        // The layout's root view must itself be a TextView, or this cast throws
        // ClassCastException.
        TextView tv = (TextView) convertView;
        tv.setText(getValue(position));
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
        }
        TextView tv = (TextView) convertView;
        tv.setText(getValue(position));
        return convertView;
    }

    public String getKey(int position) {
        return options.get(position).getKey();
    }

    public String getValue(int position) {
        return options.get(position).getValue();
    }

    /**
     * Builds a new one-entry map on each call that maps the option's key to its value. For
     * example, an option with key "1" and value "Yes" gives {1=Yes}. The two log lines run on
     * every call.
     */
    @Nullable
    @Override
    public Map<String, String> getItem(int position) {
        Log.d("unseen", "position: "+position);
        Log.d("unseen", "options size:"+options.size());
        AlertDialogSimpleOption option = options.get(position);
        Map<String, String> selectOption = new HashMap<>();
        selectOption.put(option.getKey(), option.getValue());
        return selectOption;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // options becomes null after setOptions(null), and the adapter then reports no rows.
        if (options != null) {
            return options.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public void setOptions(ArrayList<AlertDialogSimpleOption> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current options rather than replacing them. Each element needs string fields
     * "k" and "v". At the first element that lacks one, the JSONException silently ends the loop,
     * so for [{k:a,v:A},{k:b}] only option a is added, and the view is still redrawn.
     */
    public void setOptionsJSON(JSONArray jsonArray) {
        if (jsonArray == null) return;
        JSONObject json;
        AlertDialogSimpleOption option;
        String k, v;
        Log.d("unseen", "jsonArray: "+jsonArray);
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                json = jsonArray.getJSONObject(i);
                k = json.getString("k");
                v = json.getString("v");
                option = new AlertDialogSimpleOption(k,v);
                this.options.add(option);
            }
        } catch (JSONException e) {
        }
        notifyDataSetChanged();
    }

    /**
     * Assigns a fresh list instead of clearing the old one, so a list handed in earlier through
     * the constructor or setOptions keeps its contents.
     */
    public void clearOptions() {
        this.options = new ArrayList<>();
        notifyDataSetChanged();
    }
}
