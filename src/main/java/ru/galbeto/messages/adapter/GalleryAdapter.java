/*
 * Shows gallery users as rows with a circular thumbnail loaded by Glide, a name and a slogan,
 * inflated from list_row_gallery_user. Users live in this class's own list rather than the
 * ArrayAdapter's store. add and fillUsers change that list without redrawing, while clear redraws.
 * notifyDataSetChanged redraws, then hides the progress view that the constructor showed and shows
 * the empty view only while the list is empty.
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
import ru.galbeto.messages.model.GalleryUser;
import ru.galbeto.messages.ui.GlideCircleTransform;

public class GalleryAdapter extends ArrayAdapter<GalleryUser> {
    private Context context;
    private ArrayList<GalleryUser> galleryUsers = new ArrayList<>();
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;

    public GalleryAdapter(Context context, int textViewResourceId, View progressView, View emptyView) {
        super(context, textViewResourceId);
        this.context = context;
        this.progressView = progressView;
        this.emptyView = emptyView;
        if (this.progressView != null) {
            this.progressView.setVisibility(View.VISIBLE);
        }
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
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return this.galleryUsers.size();
    }

    @Override
    public void add(GalleryUser user) {
        if (user == null) return;
        galleryUsers.add(user);
    }

    /**
     * Keeps the caller's list object itself, so changes the caller later makes to that list appear
     * here. A null argument leaves the current list in place.
     */
    public void fillUsers(ArrayList<GalleryUser> galleryUsers) {
        if (galleryUsers == null) return;
        this.galleryUsers = galleryUsers;
    }

    /**
     * Returns null at or past the end, where List.get would throw. A negative position still
     * throws.
     */
    public GalleryUser getUser(int position) {
        if (position < galleryUsers.size())
            return galleryUsers.get(position);
        else
            return null;
    }

    public ArrayList<GalleryUser> getUsers() {
        return galleryUsers;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Recycled views are reused, but their child views are looked up by id on each bind
        // because no holder is kept.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_gallery_user, null);
        }

        GalleryUser galleryUser = galleryUsers.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView slogan = (TextView) convertView.findViewById(R.id.slogan);
        ImageView userThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);

        // Glide.with on the parent's context ties the load to that context's lifecycle. Loading
        // into a recycled ImageView replaces any load still running for it.
        Glide
                .with(parent.getContext())
                .load(galleryUser.getThumbnailUrl())
                .transform(new GlideCircleTransform(parent.getContext()))
                .into(userThumbnail);

        // name
        name.setText(galleryUser.getName());

        // slogan
        slogan.setText(galleryUser.getSlogan());

        return convertView;
    }

    @Override
    public void clear() {
        // super.clear empties the ArrayAdapter's own store. galleryUsers is cleared in place, so a
        // list passed to fillUsers is emptied too.
        super.clear();
        galleryUsers.clear();
        notifyDataSetChanged();
    }
}
