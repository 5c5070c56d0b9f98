/*
 * Backs a list or grid with local photo file paths, binding each path to a thumbnail ImageView in
 * the row layout given to the constructor. Callers change the list through fill, add, insert and
 * clear, none of which redraw by themselves, and then call notifyDataSetChanged, which redraws and
 * also updates the progress and empty views. Row views are reused through a Holder kept in each
 * view's tag.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;

/**
 * Adapter over photo path strings with a single row type. After each refresh it hides the progress
 * view and shows the empty view only while the list is empty.
 */
public class AccountPhotoSingleSelectAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> photos = new ArrayList<>();
    private int photoView;
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;

    public AccountPhotoSingleSelectAdapter(Context context, int view, View progressView, View emptyView) {
        this.context = context;
        this.photoView = view;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * up here. A null argument leaves the current list in place, and nothing is redrawn until
     * notifyDataSetChanged is called.
     */
    public void fill(ArrayList<String> photos) {
        if (photos == null) return;
        this.photos = photos;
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

    private int addView;
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    public void add(String photo) {
        if (photo == null) return;
        photos.add(photo);
    }

    /**
     * The position must lie from 0 to getCount() inclusive, or ArrayList throws
     * IndexOutOfBoundsException. Inserting at 0 into a three-item list moves the old items to
     * positions 1 to 3.
     */
    public void insert(int position, String photo) {
        if (photo == null) return;
        photos.add(position, photo);
    }

    @Override
    public String getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        photos.clear();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        Holder holder;

        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            convertView = inflater.inflate(photoView, null);
            holder = new Holder();
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.iv_thumbnail);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String photo = photos.get(position);

        // A null entry can only arrive through fill, since add and insert reject null. The view is
        // returned unbound, so a recycled view keeps the previous row's thumbnail.
        if (photo == null) {
            return convertView;
        }

        // photos are local file paths
        Glide.with(AppController.appContext)
                .load(new File(photo))
                .into(holder.thumbnail);
        return convertView;
    }

    private static class Holder {
        ImageView thumbnail;
    }
}
