/*
 * Shows UserView entries in rows with a circular Glide thumbnail, a name, an online marker,
 * optional place text and a last-viewed line whose verb form follows the gender. Its data lives in
 * its own ArrayList, which getCount, add, clear and getView use instead of the ArrayAdapter's
 * storage. The progress view is made visible at construction and hidden by the first
 * notifyDataSetChanged, normally triggered by fillWithUserViews. That refresh also toggles the
 * empty view according to the row count.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.UserView;
import ru.galbeto.messages.ui.GlideCircleTransform;

public class UserViewsAdapter extends ArrayAdapter<UserView> {

    private ArrayList<UserView> userViews = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private View progressView;
    private View emptyView;

    public UserViewsAdapter(Context context, int resource, View progressView, View emptyView) {
        super(context, resource);
        this.context = context;

        this.progressView = progressView;
        // Shown at construction so the list reads as loading until data arrives.
        if (this.progressView != null) this.progressView.setVisibility(View.VISIBLE);

        this.emptyView = emptyView;
    }

    /**
     * Besides hiding progress, switches the empty view: VISIBLE at zero rows, INVISIBLE otherwise,
     * so the empty view keeps its layout space.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (getCount() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        return userViews.size();
    }

    public void add(UserView userView) {
        // Nulls are dropped so getView, which dereferences each entry, never receives one from
        // this path.
        if (userView == null) return;

        userViews.add(userView);
    }

    /**
     * A position at or past the end returns null instead of throwing.
     */
    public UserView getUserView(int position) {
        if (position < userViews.size()) {
            return userViews.get(position);
        } else {
            return null;
        }
    }

    public ArrayList<UserView> getUserViews() {
        return userViews;
    }

    public void fillWithUserViews(ArrayList<UserView> userViews) {
        // Stored by reference, not copied, then refreshed.
        this.userViews = userViews;

        notifyDataSetChanged();
    }

    public Integer getUserOid() {
        return 0;
    }

    @Override
    public void clear() {
        // Clears in place without a refresh, so callers must call notifyDataSetChanged.
        userViews.clear();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are recycled, but views are looked up again on every call, and every field is set
        // each time so no previous user's data remains.
        if (view == null)
            view = inflater.inflate(R.layout.list_row_user_views, null);

        UserView userView = userViews.get(i);

        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        // Gender "F" picks the feminine form of the label, and any other value gets the masculine
        // form. The gender must be non-null.
        String lastViewedText = userView.getGender().equals("F") ? "Смотрела" : "Смотрел";

        ImageView online = (ImageView) view.findViewById(R.id.online_now);
        if (userView.isOnline()) {
            online.setVisibility(View.VISIBLE);
        } else {
            online.setVisibility(View.INVISIBLE);
        }

        TextView contactPlaceDescription = (TextView) view.findViewById(R.id.contact_place_description);
        TextView contactLastViewed = (TextView) view.findViewById(R.id.contact_last_viewed);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);

        // Glide is bound to the list's context, and into() replaces any pending load on a recycled
        // thumbnail.
        Glide.with(viewGroup.getContext()).load(userView.getThumbnailUrl()).
                transform(new GlideCircleTransform(viewGroup.getContext())).into(thumbnail);
        contactName.setText(userView.getName());

        // The state must be non-null; only the value 1 shows the place text.
        if (userView.getState().intValue() == 1) {
            contactPlaceDescription.setText(userView.getPlaceDescription());
        } else {
            contactPlaceDescription.setText("");
        }
        // The gendered label and the last-viewed value are joined with one space.
        contactLastViewed.setText(lastViewedText + " " + userView.getLastViewed());
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
