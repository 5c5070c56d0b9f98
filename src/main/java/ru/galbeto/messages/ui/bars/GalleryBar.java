/*
 * Drives the gallery strip of an activity: show builds a new adapter for the list, loads users and
 * registers two broadcast receivers, while stopAndHide unregisters them, hides the strip and stops
 * GalleryBarPollService. loadGalleryData requests the user list from the server only while the
 * adapter is empty, then starts the poll service with the user's gallery channel and the server's
 * timestamp. New users that the service broadcasts are appended by newGalleryUser. A reload
 * broadcast stops polling, clears the adapter class's data and loads again, and the static
 * cleanLoad flag, shared by all instances, is consumed by the next load.
 */
package ru.galbeto.messages.ui.bars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.GalleryAddFragment;
import ru.galbeto.messages.R;
import ru.galbeto.messages.adapter.GalleryBarAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.GalleryUser;

public class GalleryBar
{
    private FragmentActivity activity;

    public static String KEY_URL = "url";

    private GalleryBarAdapter adapter;

    /**
     * One intent both starts and stops the service, so its extras build up: a load that skips the
     * request sets only the channel and keeps any timestamp an earlier request on this instance
     * put there.
     */
    private Intent pollingIntent;
    // Если установлена в "true" то у адаптера произведется следующий колд клин
    // и изображения будут загружены заново а старые удалены.
    public static Boolean cleanLoad = false;

    public GalleryBar(FragmentActivity activity)
    {
        this.activity = activity;
        pollingIntent = new Intent(activity, GalleryBarPollService.class);
    }

    public void show()
    {
        Log.d("unseen", "show()");
        initGallery();
        Broadcast.registerUnique(newGalleryUser, "intent_new_gallery_user");
        Broadcast.registerUnique(reloadGallery, "intent_reload_gallery");
        activity.findViewById(R.id.gallery).setVisibility(View.VISIBLE);
    }

    public void stopAndHide()
    {
        Log.d("unseen", "stopAndHide()");
        Broadcast.unregister(newGalleryUser, "intent_new_gallery_user");
        Broadcast.unregister(reloadGallery, "intent_reload_gallery");
        activity.findViewById(R.id.gallery).setVisibility(View.GONE);
        activity.stopService(pollingIntent);
    }

    public void loadGalleryData()
    {
        // Before show has built the adapter there is nothing to fill, so the call does nothing.
        if (adapter == null) return;
        // The flag is reset right after use, so one makeCleanLoad call affects a single load.
        if (cleanLoad) {
            GalleryBarAdapter.clear();
            cleanLoad = false;
        }
        // A non-empty adapter means data is already shown, so the else branch restarts polling
        // without a new request.
        if (adapter.isEmpty()) {
            new HTTP().getGalleryWithGMT(new LoadCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // The response holds the server time in "message" and the users in
                        // "object"; the time is passed to the poll service under KEY_TIMESTAMP.
                        String gmt = response.getString("message");
                        Log.d("unseen", "GMT:" + gmt);
                        JSONArray galleryJSON = response.getJSONArray("object");
                        for (int i = 0; i < galleryJSON.length(); i++) {
                            JSONObject imgJSON = galleryJSON.getJSONObject(i);
                            GalleryUser galleryUser = new GalleryUser(imgJSON);
                            adapter.insert(galleryUser);
                        }
                        // A single notify after the loop redraws the list once rather than once
                        // per inserted user.
                        adapter.notifyDataSetChanged();

                        // Hidden by stopAndHide while the fetch ran: polling waits for the next show.
                        if (activity.findViewById(R.id.gallery).getVisibility() != View.VISIBLE) return;

                        // Without a logged-in user there is no channel to poll, so the list is
                        // shown but receives no new users.
                        if (AppController.user != null) {
                            pollingIntent.putExtra(GalleryBarPollService.KEY_CHANNEL, AppController.user.getGalleryChannel());
                            pollingIntent.putExtra(GalleryBarPollService.KEY_TIMESTAMP, gmt);
                            activity.startService(pollingIntent);
                        } else {
                            Log.d("unseen", "user is null gallery polling not started");
                        }
                    } catch (JSONException e) {
                        Log.d("unseen", e.toString());
                    }
                }

                // Failures are ignored: the adapter stays empty, polling is not started, and the
                // next load call sends the request again.
                @Override
                public void onConnectionError(String error) {

                }

                @Override
                public void onError(String error) {

                }
            });

        } else {
            if (AppController.user != null) {
                pollingIntent.putExtra(GalleryBarPollService.KEY_CHANNEL, AppController.user.getGalleryChannel());
                activity.startService(pollingIntent);
            } else {
                Log.d("unseen", "user is null gallery polling not started");
            }
        }
    }

    private void initGallery()
    {
        RecyclerView gallery = (RecyclerView) activity.findViewById(R.id.gallery_list);
        // Each show creates a new adapter and loads it at once, before show registers the
        // receivers.
        adapter = new GalleryBarAdapter(R.layout.list_row_gallery_bar_user, activity);
        gallery.setAdapter(adapter);
        loadGalleryData();

        View.OnClickListener onAddClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                GalleryAddFragment galleryAddFragment = new GalleryAddFragment();
                // The add screen replaces the main container and goes on the back stack, so Back
                // returns to the current screen.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, galleryAddFragment, "fragment_gallery_add")
                        .addToBackStack("fragment_gallery_add")
                        .commit();
            }
        };
        activity.findViewById(R.id.gallery_add).setOnClickListener(onAddClick);
    }



    public static void makeCleanLoad()
    {
        GalleryBar.cleanLoad = true;
    }


    private BroadcastReceiver newGalleryUser = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("unseen", "newGalleryUser onReceive()");
            // The poll service sends each new user as a JSON string; a parse failure is logged and
            // that user is dropped.
            String json = intent.getStringExtra(GalleryBarPollService.KEY_JSON_GALLERY_USER);
            try {
                JSONObject obj = new JSONObject(json);
                GalleryUser galleryUser = new GalleryUser(obj);
                if (adapter != null) {
                    adapter.add(galleryUser);
                    adapter.notifyDataSetChanged();
                } else Log.d("unseen", "something went wrong in onReceive() adapter is null");
            } catch (JSONException e) {
                Log.d("unseen", e.toString());
            }
        }
    };

    private BroadcastReceiver reloadGallery = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver can fire before show has built the adapter; then it does nothing.
            if (adapter == null || activity == null) return;
            // Polling is stopped first and started again by loadGalleryData, so the service
            // restarts with the current channel and, when a request runs, a fresh timestamp.
            activity.stopService(pollingIntent);
            GalleryBarAdapter.clear();
            loadGalleryData();
        }
    };
}
