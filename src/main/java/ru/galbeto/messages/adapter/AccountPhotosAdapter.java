/*
 * Binds Photo models to rows that show a thumbnail and an avatar badge, using the layout passed to
 * the constructor. Known server placeholder URLs and the "dummy" URL map to bundled drawables, and
 * any other URL is loaded with Glide under a cache signature taken from the photo's time. List
 * changes through add, addAll, remove and clear do not redraw by themselves. notifyDataSetChanged
 * redraws, then hides the progress view and shows the empty view only while there are no photos.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.Photo;

public class AccountPhotosAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Photo> photos = new ArrayList<>();
    private int photoView;
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;

    public AccountPhotosAdapter(Context context, int view, View progressView, View emptyView) {
        this.context = context;
        this.photoView = view;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    /**
     * Adds one Photo built from an empty JSONObject eight times, so all eight rows hold the same
     * instance. Nothing is redrawn until notifyDataSetChanged is called.
     */
    public void fillDummy() {
        JSONObject jsonObject = new JSONObject();
        Photo photo = new Photo(jsonObject);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
        photos.add(photo);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (progressView != null) progressView.setVisibility(View.GONE);
        if (emptyView != null) {
            emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private static final Integer TYPE_PHOTO = 1;
    private static final Integer TYPES_TOTAL = 1;

    @Override
    public int getItemViewType(int position) {
        return TYPE_PHOTO;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_TOTAL;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    public void add(Photo photo) {
        if (photo == null) return;
        photos.add(photo);
    }

    /**
     * Despite the name, this replaces the list with the caller's own list object rather than
     * appending to it. A null argument is ignored.
     */
    public void addAll(ArrayList<Photo> photos) {
        if (photos == null) return;
        this.photos = photos;
    }

    /**
     * ArrayList.remove(Object) drops only the first element equal to the argument, so with
     * fillDummy's eight shared instances one call removes one row. The boolean result is only
     * logged, and no redraw follows.
     */
    public void remove(Photo photo) {
        if (photo == null) {
            Log.d("unseen", "photo is null");
            return;
        }
        Log.d("unseen", "result:"+Boolean.valueOf(photos.remove(photo)).toString());
    }

    @Override
    public Photo getItem(int position) {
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
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Photo photo = photos.get(position);

        if (photo == null) {
            return convertView;
        }

        // server placeholder images are replaced with local drawables
        if (photo.getThumbnailUrl().equals("http://photos.example/pics/photo_small_na.gif")) {
            holder.thumbnail.setImageResource(R.drawable.photo_na);
        } else if (photo.getThumbnailUrl().equals("http://photos.example/pics/photo_small_adult.gif")) {
            holder.thumbnail.setImageResource(R.drawable.photo_adult);
        } else if (photo.getThumbnailUrl().equals("http://photos.example/pics/photo_small_locked.gif")) {
            holder.thumbnail.setImageResource(R.drawable.photo_locked);
        } else if (photo.getThumbnailUrl().equals("dummy")) {
            holder.thumbnail.setImageResource(R.drawable.female);
        } else {
            // The signature makes Glide treat the same URL as a new cache entry whenever the
            // photo's time string changes, so an updated image at an unchanged URL is fetched
            // again instead of being served from cache.
            Glide
                    .with(viewGroup.getContext())
                    .load(photo.getThumbnailUrl())
                    .signature(new StringSignature(photo.getTime().toString()))
                    .into(holder.thumbnail);
        }

        // This is set on every bind so a recycled row never keeps the badge from an earlier photo.
        // INVISIBLE rather than GONE keeps the badge's space in the layout.
        if (photo.isAvatar()) {
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class Holder {
        ImageView thumbnail;
        ImageView avatar;
    }
}
