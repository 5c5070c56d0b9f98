/*
 * Lists gallery users from the server and opens a user's profile on tap, keeping the loaded list
 * and scroll position across that trip. Before leaving for the profile, the item click copies the
 * adapter's users and first visible row into fields. The fragment instance survives on the back
 * stack, so onCreateView later refills the adapter from those fields instead of fetching again.
 * onSaveInstanceState and onCreate carry the same two values through recreation; without them,
 * onCreateView fetches the list and adds each user to the adapter.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.GalleryAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.GalleryUser;
import ru.galbeto.messages.ui.MyFragment;

public class GalleryFragment extends MyFragment {

    /**
     * Holds the last profile fragment opened; it is only used inside the click handler.
     */
    private Fragment fragment;
    /**
     * A pending list for the next onCreateView to show. It is set by an item click or a restore
     * and cleared once shown.
     */
    private ArrayList<GalleryUser> users;
    private ListView listView;
    private GalleryAdapter adapter;
    /**
     * Boxed so it can be null together with users.
     */
    private Integer firstVisiblePosition;

    public GalleryFragment() {

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Pending values that have not been shown yet win. Otherwise the live adapter contents and
        // scroll position are saved, and if neither is available nothing is stored.
        if (users!=null) {
            savedInstanceState.putParcelableArrayList("users", users);
            savedInstanceState.putInt("firstVisiblePosition", firstVisiblePosition);

        } else if (adapter!=null && listView!=null) {
            savedInstanceState.putParcelableArrayList("users", adapter.getUsers());
            savedInstanceState.putInt("firstVisiblePosition", listView.getFirstVisiblePosition());

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            users = savedInstanceState.getParcelableArrayList("users");
            // getInt yields 0 when the key is absent.
            firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition");
            // An empty saved list counts as nothing saved, so onCreateView fetches again instead
            // of showing an empty list.
            if (users!=null && users.isEmpty()) {
                users=null;
                firstVisiblePosition=null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);


        ActionBar ab = new ActionBar(getActivity());
        ab.setSimpleTitle("Галерея");

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        AppController.hideKeyboard(getActivity());

        listView = (ListView) rootView.findViewById(R.id.gallery_users);
        adapter = new GalleryAdapter(getActivity().getApplicationContext(), R.layout.list_row_contacts, rootView.findViewById(R.id.progressView), rootView.findViewById(R.id.emptyView));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // position is used to index the adapter directly, with no header offset.
                Integer contactOid = adapter.getUser(position).getOid();
                // Kept for the return from the profile, when the view is made again.
                users = adapter.getUsers();
                firstVisiblePosition = listView.getFirstVisiblePosition();

                // making fragment arguments
                Bundle args = new Bundle();
                // The profile receives the user's oid under the key contactOid.
                args.putInt("contactOid", contactOid);

                fragment = new AnketaFragment();
                fragment.setArguments(args);
                if (fragment != null) {
                    // Back returns to this same instance, whose fields now hold the list to
                    // redisplay.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment, "fragment_anketa")
                            .addToBackStack("fragment_anketa")
                            .commit();
                }

            }

        });

        // Restored users are shown without a network call. firstVisiblePosition is non-null here
        // because it is only cleared together with users. Once shown, the adapter holds them.
        if (users!=null) {
            adapter.fillUsers(users);
            listView.setSelection(firstVisiblePosition);
            adapter.notifyDataSetChanged();
            // Cleared so that a later onSaveInstanceState reads the live adapter instead of this
            // stale copy.
            users = null;
            firstVisiblePosition = null;
        } else {
            HTTP galleryHttp = new HTTP();

            galleryHttp.getGallery(new LoadCallback() {
                @Override
                public void onSuccess(JSONObject ob) {

                    try {
                        // The reply's object field must be an array; each element becomes one
                        // GalleryUser, added in order.
                        JSONArray jsonArray = ob.getJSONArray("object");

                        for (Integer i=0; i<jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            GalleryUser contact= new GalleryUser(jsonObject);
                            // If an element fails to parse, the users added before it stay in the
                            // adapter and the rest are skipped.
                            adapter.add(contact);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.d("unseen", e.toString());
                    }
                }

                // A server error ends the progress, shows the empty view and the server's message.
                @Override
                public void onError(String message) {
                    adapter.notifyDataSetChanged();
                    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onConnectionError(String message) {
                    noInternet();
                }
            });
        }

        return rootView;
    }


}
