/*
 * Supplies a ViewPager with one page per photo URL, inflating an image layout for each position
 * and either loading the URL with Glide or showing a locked drawable when the entry is the literal
 * marker "HIDDEN". The URL list is the shared state: either addPhotos overload replaces it
 * wholesale, and getCount, instantiateItem and isHidden all read it by position. The optional
 * IntegerCallback receives the index of a tapped page. Neither overload notifies the pager itself,
 * so callers must call notifyDataSetChanged after replacing the list.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.R;
import ru.galbeto.messages.callbacks.IntegerCallback;

public class PhotosAdapter extends PagerAdapter {
    private Context context;
    private Fragment fragment;
    private LayoutInflater layoutInflater;
    private ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * Null when the two-argument constructor is used, in which case pages get no click listener.
     */
    private IntegerCallback callback;


    public PhotosAdapter(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PhotosAdapter(Fragment fragment, Context context, IntegerCallback callback) {
        this.fragment = fragment;
        this.context = context;
        this.callback = callback;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addPhotos(ArrayList<String> photoUrls) {
        // Adopts the caller's list by reference rather than copying it, so later changes the
        // caller makes show through getCount and instantiateItem.
        this.photoUrls = photoUrls;
    }

    /**
     * Expects JSON shaped like {"object": {"photos": [url, ...]}}. A null result, a malformed
     * shape or an empty photos array leaves the current list untouched, because URLs are collected
     * into a local list first.
     */
    public void addPhotos(JSONObject result) {
        ArrayList<String> newUrlsArray = new ArrayList<>();

        if (result != null) {
            try {
                JSONArray photosArray = result.getJSONObject("object").getJSONArray("photos");
                for (int i=0; i < photosArray.length(); i++) {
                    newUrlsArray.add(photosArray.getString(i));
                }

                // Replacing only when at least one URL arrived keeps the previously shown photos
                // instead of blanking the pager on an empty reply.
                if (newUrlsArray.size() > 0) {

                    Log.d("unseen", "rewritten");
                    photoUrls = newUrlsArray;
                    Log.d("unseen", "new array: " + photoUrls.toString());
                } else {
                    Log.d("unseen", "no new photos");
                }

            } catch (JSONException e) {
                Log.d("unseen", "Failed to load photos: " + e.toString());
            }
        }
    }

    @Override
    public int getCount() {
        // The null check covers a null list passed to addPhotos(ArrayList).
        return photoUrls == null ? 0 : photoUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = layoutInflater.inflate(R.layout.image_viewpager_layout, container, false);
        // Tags the page as "pos" plus its index, for example "pos3" for the fourth page, so the
        // page can be looked up by its position.
        itemView.setTag("pos"+position);
        String imageUrl = photoUrls.get(position);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.viewPagerItem);

        // position is captured as final, so each page reports its own index when tapped.
        if (callback != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSuccess(position);
                }
            });
        }
        // "HIDDEN" stands in place of a URL; such pages show the locked drawable and never start a
        // Glide load.
        if (imageUrl.equals("HIDDEN")) {
            Log.d("unseen", "hidden photo");
            imageView.setImageResource(R.drawable.photo_locked);
        } else {
            Glide.with(fragment)
                    .load(imageUrl)
                    .into(imageView);

        }
        container.addView(itemView);
        return itemView;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the inflated item root to be a LinearLayout, the same assumption
        // isViewFromObject makes.
        container.removeView((LinearLayout) object);
    }


    /**
     * position must lie within 0..getCount()-1, because ArrayList.get throws otherwise.
     */
    public Boolean isHidden(int position) {
        String url = photoUrls.get(position);
        if (url != null && url.equals("HIDDEN")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }
}
