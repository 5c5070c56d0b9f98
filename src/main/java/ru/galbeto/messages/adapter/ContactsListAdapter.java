/*
 * Shows contacts as rows with a circular thumbnail, a name, a place, a last-online text, an online
 * marker, an unread-count badge and a checkmark for selected rows. Contacts live in this class's
 * own list, which fillWithContacts replaces. Selection is a SparseBooleanArray of row positions,
 * changed by toggleSelection, selectView and removeSelection. getSelectedIds and removeSelectedIds
 * map those positions back to contacts, so the positions must still match the list when either is
 * called. The overridden notifyDataSetChanged redraws, then hides the progress view and shows the
 * empty view only while no contacts remain.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.Contact;
import ru.galbeto.messages.ui.GlideCircleTransform;

public class ContactsListAdapter extends ArrayAdapter<Contact> {
    private Context context;
    private List<Contact> contacts = new ArrayList<Contact>();
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;
    /**
     * Holds only selected positions, each mapped to true, because selectView deletes a key instead
     * of storing false. Positions are not shifted when contacts are removed or replaced.
     */
    private SparseBooleanArray selectedPositions;
    public ContactsListAdapter(Context context, int textViewResourceId, View progressView, View emptyView) {
        super(context, textViewResourceId);
        this.context = context;
        this.progressView = progressView;
        this.emptyView = emptyView;
        // The progress view is shown at construction and stays visible until the first
        // notifyDataSetChanged, for example the one fillWithContacts makes.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        this.selectedPositions = new SparseBooleanArray();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (progressView != null) progressView.setVisibility(View.GONE);
        if (emptyView != null) {
            emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }

    @Override
    public void add(Contact contact) {
        if (contact == null) return;
        contacts.add(contact);
    }

    /**
     * Returns null for a position at or past the end. A negative position still makes List.get
     * throw.
     */
    public Contact getContact(int position) {
        if (position < contacts.size())
            return contacts.get(position);
        else
            return null;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void fillWithContacts(List<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * The position must be in range, because a null from getContact would fail at
     * setUnreadMessages. The set call stores the same object back, and the redraw hides that row's
     * unread badge.
     */
    public void clearNewMessages(int position) {
        Contact contact = getContact(position);
        contact.setUnreadMessages(0);
        contacts.set(position, contact);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_contacts, null);
        }

        // Views are looked up by id on every bind, since no holder is kept in the view tag.
        Contact contact = contacts.get(position);

        TextView contactNameView = (TextView) convertView.findViewById(R.id.contact_name);
        TextView contactPlaceView = (TextView) convertView.findViewById(R.id.contact_place_description);
        TextView contactUnreadMessagesView = (TextView) convertView.findViewById(R.id.unread_messages);
        TextView contactLastOnlineView = (TextView) convertView.findViewById(R.id.contact_last_online);
        ImageView checkBoxView = (ImageView) convertView.findViewById(R.id.checkbox);
        ImageView contactThumbnailView = (ImageView) convertView.findViewById(R.id.iv_thumbnail);

        Glide
                .with(parent.getContext())
                .load(contact.getThumbnailUrl())
                .transform(new GlideCircleTransform(parent.getContext()))
                .into(contactThumbnailView);

        // name
        contactNameView.setText(contact.getContactName());

        // place description
        contactPlaceView.setText(contact.getPlaceDescription());

        // last online
        contactLastOnlineView.setText(contact.getLastOnline());

        ImageView contactOnlineNowView = (ImageView) convertView.findViewById(R.id.online_now);

        if (contact.isOnline()) {
            contactOnlineNowView.setVisibility(View.VISIBLE);
        } else {
            contactOnlineNowView.setVisibility(View.GONE);
        }

        // SparseBooleanArray.get returns false for keys that were never put, so unselected rows
        // hide the checkmark.
        if (selectedPositions.get(position)) {
            checkBoxView.setVisibility(View.VISIBLE);
        } else {
            checkBoxView.setVisibility(View.GONE);
        }

        if (contact.getUnreadMessages() == 0) {
            contactUnreadMessagesView.setVisibility(View.GONE);
        } else {
            contactUnreadMessagesView.setVisibility(View.VISIBLE);
            contactUnreadMessagesView.setText(String.valueOf(contact.getUnreadMessages()));
        }

        return convertView;
    }

    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> selectedIds = new ArrayList<>();
        int counter = selectedPositions.size();
        Integer position;
        for (int i = 0; i < counter; i++) {
            if (selectedPositions.valueAt(i)) {
                position = selectedPositions.keyAt(i);
                selectedIds.add(contacts.get(position).getId());
            }
        }
        return selectedIds;
    }

    public void removeSelectedIds() {
        int counter = selectedPositions.size();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < counter; i++) {
            if (selectedPositions.valueAt(i)) {
                indices.add(selectedPositions.keyAt(i));
            }
        }
        // remove from the end so earlier indices stay valid
        Collections.sort(indices, Collections.<Integer>reverseOrder());
        Log.d("unseen", "indices:"+indices.toString());
        // With positions 1 and 3 selected, the loop removes 3 and then 1. Removing 1 first would
        // shift the old row 3 to index 2, and removing at 3 would then drop a different contact.
        for (Integer i: indices) {
            // The int cast picks List.remove(int index). Passed as an Integer, remove(Object)
            // would look for an equal Contact and remove nothing.
            contacts.remove((int) i);
        }
        // The removed positions stay in selectedPositions until removeSelection clears them.
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // super.clear empties only the ArrayAdapter's own store. The contacts list is cleared
        // separately, and selected positions are kept.
        super.clear();
        contacts.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        selectView(position, !selectedPositions.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedPositions.put(position, value);
        else
            selectedPositions.delete(position);

        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    public void removeSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
