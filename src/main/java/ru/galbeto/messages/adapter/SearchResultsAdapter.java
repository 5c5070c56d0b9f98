/*
 * Backs a list of user search results with its own ArrayList instead of the ArrayAdapter's
 * storage, which is why getCount, add, clear and getView are overridden to use that list.
 * fillWithSearchResults swaps in a new list and calls notifyDataSetChanged. That refresh also
 * hides the optional progress view and reveals the optional empty view when no rows remain.
 * getView recycles rows through a Holder kept in the view tag, shows three fixed placeholder
 * thumbnail addresses as bundled drawables, loads other thumbnails with Glide, and renders a null
 * entry as a failure row.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.model.UserSearchResult;
import ru.galbeto.messages.ui.SquareImageView;
import ru.galbeto.messages.util.MyLog;

public class SearchResultsAdapter extends ArrayAdapter<UserSearchResult> {
    /**
     * The adapter's real data; getCount, getUser and getView read only this list.
     */
    private ArrayList<UserSearchResult> userSearchResults = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Row layout id inflated in getView; the layout must contain every id that is looked up into
     * Holder.
     */
    private int resource;
    private View progressView;
    private View emptyView;


    public SearchResultsAdapter(Context context, int resource, View progressView, View emptyView) {
        super(context, resource);
        this.context = context;
        this.resource = resource;


        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    /**
     * Hides the progress view on every refresh and shows the empty view when the count is zero.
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
        }
    }

    @Override
    public int getCount() {
        return userSearchResults.size();
    }

    public void add(UserSearchResult searchResult) {
        // Nulls are dropped here, so a null row can only enter through fillWithSearchResults or
        // through the list returned by getSearchResults.
        if (searchResult == null) return;

        userSearchResults.add(searchResult);
    }

    /**
     * Returns null instead of throwing for an index at or past the end, for example position 5 in
     * a 5-item list. A negative position still reaches ArrayList.get.
     */
    public UserSearchResult getUser(int position) {
        if (position < userSearchResults.size()) {
            return userSearchResults.get(position);
        } else {
            return null;
        }
    }

    public ArrayList<UserSearchResult> getSearchResults() {
        return userSearchResults;
    }

    public void fillWithSearchResults(ArrayList<UserSearchResult> searchResults) {
        // Keeps the passed list by reference, so edits the caller makes after this call change the
        // adapter's data.
        userSearchResults = searchResults;

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Empties the current list in place without calling notifyDataSetChanged, so the caller
        // must refresh afterwards.
        userSearchResults.clear();
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // The inflater is fetched when the first row is built and then reused.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Collects how the holder and thumbnail were handled into one debug line per row, for
        // example "Holder reused glide ".
        String trace = "";
        if (view == null) {
            // Inflating with a null parent means the layout params of the row's root are not
            // resolved against the list.
            view = inflater.inflate(resource, null);

            Holder holder = new Holder();
            holder.contactName = (TextView) view.findViewById(R.id.contact_name);
            holder.photoText = (TextView) view.findViewById(R.id.photo_text);
            holder.contactPlaceDescription = (TextView) view.findViewById(R.id.contact_place_description);
            holder.thumbnail = (SquareImageView) view.findViewById(R.id.iv_thumbnail);
            holder.online = (ImageView) view.findViewById(R.id.online_now);
            view.setTag(holder);
            trace += "Holder NEW ";
        } else {
            trace += "Holder reused ";
        }
        // Read back from the tag for both new and recycled rows, so every recycled view passed in
        // must carry a Holder.
        final Holder holder = (Holder) view.getTag();
        UserSearchResult userSearchResult = userSearchResults.get(i);

        // фейл
        if (userSearchResult == null) {
            // Every holder field is reset here because a recycled row may still show a previous
            // user's data.
            holder.thumbnail.setImageResource(R.drawable.ic_alert_decagram_white_24dp);
            holder.contactName.setText("Failed");
            holder.photoText.setText("0");
            holder.online.setVisibility(View.INVISIBLE);
            holder.contactPlaceDescription.setText("");
            return view;
        }

        // The three fixed addresses are matched exactly and shown as bundled drawables through
        // Glide's placeholder with an empty load. That load also replaces any earlier request on
        // this recycled ImageView. getThumbnailBigUrl must be non-null, because equals is called
        // on it.
        if (userSearchResult.getThumbnailBigUrl().equals("http://dating-site.example/pics/photo_small_na.gif")) {
            Glide.with(AppController.appContext).load("")
                    .placeholder(R.drawable.photo_na)
                    .into(holder.thumbnail);

            trace += "na ";
        } else if (userSearchResult.getThumbnailBigUrl().equals("http://dating-site.example/pics/photo_small_adult.gif")) {
            Glide.with(AppController.appContext).load("")
                    .placeholder(R.drawable.photo_adult)
                    .into(holder.thumbnail);
            trace += "adult ";
        } else if (userSearchResult.getThumbnailBigUrl().equals("http://dating-site.example/pics/photo_small_locked.gif")) {
            Glide.with(AppController.appContext).load("")
                    .placeholder(R.drawable.hidden_photo)
                    .into(holder.thumbnail);
            trace += "hidden ";
        } else {
            Glide.with(AppController.appContext).load(userSearchResult.getThumbnailBigUrl())
                    .into(holder.thumbnail);
            trace += "glide ";
        }

        MyLog.d(trace + " " + userSearchResult.getNameAndAge() + " " + i);

        // Both branches set visibility so a recycled row never keeps the previous user's online
        // marker.
        if (userSearchResult.isOnline()) {
            holder.online.setVisibility(View.VISIBLE);
        } else {
            holder.online.setVisibility(View.INVISIBLE);
        }


        holder.contactName.setText(userSearchResult.getNameAndAge());
        holder.photoText.setText(userSearchResult.getPhotosNum());

        // Place text shows only when the state is exactly 1, and any other value blanks it. The
        // state must be non-null for intValue.
        if (userSearchResult.getState().intValue() == 1) {
            holder.contactPlaceDescription.setText(userSearchResult.getPlaceDescription());
        } else {
            holder.contactPlaceDescription.setText("");
        }

        return view;
    }


    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class Holder {
        TextView contactName;
        TextView photoText;
        SquareImageView thumbnail;
        TextView contactPlaceDescription;
        ImageView online;
    }

    /**
     * A single view type lets any recycled row serve any position.
     */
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
