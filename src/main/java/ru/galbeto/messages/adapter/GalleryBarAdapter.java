/*
 * Keeps one process-wide list of gallery users for a bar of thumbnails, loads each thumbnail
 * through Glide, and opens AnketaFragment for a user's oid when a thumbnail is tapped. The list
 * and the time of the last addition are static, so every adapter instance shares them and a new
 * instance keeps what earlier ones collected. The constructor drops that shared data once it is
 * older than expireInterval seconds or when GalleryBarPollService reports its tag and timestamp
 * empty.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.AnketaFragment;
import ru.galbeto.messages.R;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.model.GalleryUser;

public class GalleryBarAdapter extends RecyclerView.Adapter<GalleryBarAdapter.ViewHolder> {

    /**
     * Static, so it outlives any single adapter; the first constructor call creates it, and the
     * static clear methods act on that same list.
     */
    private static ArrayList<GalleryUser> galleryUsers;

    private int resource;

    private Context context;

    private FragmentActivity activity;

    /**
     * Epoch seconds of the last add or insert that grew the list; while it is still 0, the
     * constructor's expiry check passes for any real clock, so an existing but never-filled list
     * is cleared.
     */
    private static Long lastAddedTimestamp = 0L;

    public final Integer expireInterval = 300; // in seconds, 5 minutes

    private LayoutInflater inflater;

    public GalleryBarAdapter(int resource, FragmentActivity activity) {
        this.resource = resource;
        this.activity = activity;

        if (galleryUsers == null) {
            galleryUsers = new ArrayList<>();
        } else {
            Log.d("unseen", "ohh, we can see some gallery images already");

            Long currentTimestamp = System.currentTimeMillis() / 1000L;

            // Example: users last added at 1000 s; a new adapter at 1301 s sees 1301 > 1000 + 300
            // and clears, while one at 1300 s keeps them.
            if (currentTimestamp > (lastAddedTimestamp + expireInterval) || GalleryBarPollService.isTagAndTimestampEmpty()) {
                Log.d("unseen", "ohh, clear data");
                clearAll();
            }
        }
    }

    /**
     * Also resets GalleryBarPollService, whereas clear() only empties the list.
     */
    public static void clearAll() {
        GalleryBarPollService.reset();
        galleryUsers.clear();
    }

    public static void clear() {
        galleryUsers.clear();
    }

    private void saveLastAddedTimestamp() {
        lastAddedTimestamp = System.currentTimeMillis() / 1000L;
    }

    public void add(GalleryUser galleryUser) {

        // A user whose unique string is empty is always put at the front, and the duplicate scan
        // then finds that same entry, so it is added exactly once. Any other user goes to the
        // front only if no listed user has the same unique string, so adding "a" twice leaves one
        // "a".
        if (galleryUser.getUnique().equals("")) {
            galleryUsers.add(0, galleryUser);
            saveLastAddedTimestamp();
        }

        Boolean addToOnline = true;
        for (GalleryUser galleryUserOnline : galleryUsers) {
            if (galleryUserOnline.getUnique().equals(galleryUser.getUnique())) {
                addToOnline = false;
                break;
            }
        }
        if (addToOnline) {
            galleryUsers.add(0, galleryUser);
            saveLastAddedTimestamp();
        }
    }

    public void insert(GalleryUser galleryUser) {

        // Same rules as add(), but the user is appended at the end instead of the front.
        if (galleryUser.getUnique().equals("")) {
            galleryUsers.add(galleryUser);
            saveLastAddedTimestamp();
        }

        Boolean addToOnline = true;
        for (GalleryUser galleryUserOnline : galleryUsers) {
            if (galleryUserOnline.getUnique().equals(galleryUser.getUnique())) {
                addToOnline = false;
                break;
            }
        }
        if (addToOnline) {
            galleryUsers.add(galleryUser);
            saveLastAddedTimestamp();
        }
    }

    public Boolean isEmpty() {
        if (galleryUsers.size() == 0) {
            return true;
        }
        return false;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView thumbnail;

        public ViewHolder(View v) {
            super(v);

            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            Integer position = getAdapterPosition();

            Log.d("unseen", "position: " + position);
            // NO_POSITION comes back when the holder is no longer bound to an item, e.g. during a
            // removal or a pending layout, and it cannot index the list.
            if (position == RecyclerView.NO_POSITION) return;

            GalleryUser galleryUser = galleryUsers.get(position);

            Bundle args = new Bundle();
            args.putInt("contactOid", galleryUser.getOid());
            args.putBoolean("showSendButton", true);

            Fragment anketaFragment = new AnketaFragment();
            anketaFragment.setArguments(args);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                // The fragment replaces whatever frame_container holds and the transaction goes
                // onto the back stack, so Back returns to the previous screen.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.frame_container, anketaFragment, "fragment_anketa")
                        .addToBackStack("fragment_anketa")
                        .commit();
            }
        }
    }


    @Override
    public GalleryBarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The context saved here is the one onBindViewHolder passes to Glide, so binding relies on
        // a holder having been created first.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(resource, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return galleryUsers.size();
    }

    @Override
    public void onBindViewHolder(GalleryBarAdapter.ViewHolder holder, int position) {

        GalleryUser galleryUser = galleryUsers.get(position);

        String thumbnail = galleryUser.getThumbnailUrl();
        Glide.with(context).load(thumbnail).into(holder.thumbnail);

    }

}
