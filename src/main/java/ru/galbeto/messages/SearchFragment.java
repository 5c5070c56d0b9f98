/*
 * Shows a grid of user search results from the server, pages in more as the grid scrolls, and
 * opens a profile screen when a result is tapped. The first page comes from loadUsers, which
 * stores the server's start time in startTime; later pages come from the scroll listener, which
 * sends the current item count and that start time. On pause, the grid's scroll state and the
 * adapter's results with the start time go into two static fields. A new instance refills the grid
 * from those fields instead of fetching. clearGridView empties them, and reload and the save in
 * SearchSettingsFragment call it so that the next instance fetches afresh.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.SearchResultsAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.UserSearchResult;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.util.MyLog;

/**
 * Search result
 */
@SuppressWarnings("WeakerAccess")
public class SearchFragment extends MyFragment {

    private Fragment fragment;
    private SearchResultsAdapter adapter;
    private CoordinatorLayout coordinatorLayout;

    // Scroll position and loaded results, kept across fragment instances
    private static Parcelable gridViewState = null;
    /**
     * Holds the result list under "users" and the start time under "startTime". onCreateView reads
     * it only when gridViewState is also non-null.
     */
    private static Bundle gridViewBundle = null;
    private GridView gridView;
    /**
     * When false, onPause leaves the static fields alone. reload sets it so that this instance's
     * own pause does not write back the results it has just cleared.
     */
    private Boolean saveGridView = true;
    /**
     * Start time of the current search as returned in "extra" by the first page; later pages send
     * it back so the server pages the same search. Zero until the first page arrives, unless
     * taken over with the results kept by an earlier instance.
     */
    private Integer startTime = 0;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public SearchFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only restored from a saved bundle; a fresh instance starts from zero or from the
            // kept results' start time.
            startTime = savedInstanceState.getInt("startTime");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reset on every view creation, so an instance that ran reload and is later shown again
        // from the back stack saves its state on the next pause.
        saveGridView = true;
        setIsTopLevel(true);
        setHasOptionsMenu(true);

        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        coordinatorLayout = (CoordinatorLayout) getActivity()
                .findViewById(R.id.coordinatorLayout);

        AppController.hideKeyboard(getActivity());

        ActionBar actionBar = new ActionBar(getActivity());
        actionBar.setSimpleTitle("Поиск");

        /**
         * Setting adapter
         */
        adapter = new SearchResultsAdapter(
                getActivity().getApplicationContext(),
                R.layout.list_row_search_results,
                rootView.findViewById(R.id.progressView),
                rootView.findViewById(R.id.emptyView)
        );
        gridView = (GridView) rootView.findViewById(R.id.search_results);
        gridView.setAdapter(adapter);

        // opening Anketa on click
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's oid is passed to the profile screen under the argument key
                // "contactOid".
                Integer oid = adapter.getUser(position).getOid();

                Bundle b = new Bundle();
                b.putInt("contactOid", oid);

                fragment = new AnketaFragment();
                fragment.setArguments(b);

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    // Added to the back stack, so Back recreates this view, which then refills the
                    // grid from the static fields set in onPause.
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment, "fragment_anketa")
                            .addToBackStack("fragment_anketa")
                            .commit();
                }
            }
        });

        // Stays true unless kept results are found, so a fresh instance or a cleared cache fetches
        // the first page.
        Boolean load = true;

        if (gridViewState !=  null && gridViewBundle != null) {
            ArrayList<UserSearchResult> savedResults = gridViewBundle
                    .getParcelableArrayList("users");

            // An empty kept list falls through to fetching. For example, a pause with zero results
            // stores an empty list, and the next instance still calls loadUsers.
            if (savedResults != null && savedResults.size() > 0) {
                adapter.fillWithSearchResults(savedResults);
                load = false;
                // Later pages belong to the search that found these results.
                startTime = gridViewBundle.getInt("startTime");

                // Restored only after the adapter is filled, so the saved scroll position has rows
                // to point at.
                gridView.onRestoreInstanceState(gridViewState);
            }
        }


        // One client serves every later-page request made from this view.
        final HTTP client = new HTTP();

        if (load) {
            loadUsers();
        }

        // Implement scroll listener
        EndlessScrollListener scrollListener = new EndlessScrollListener("bottom") {
            @Override
            public void loadMore(int page, int totalItemsCount) {

                // The count of items already shown is used as the offset. With 20 rows loaded, the
                // next request starts at 20 and carries the same startTime as the first page.
                client.getSearchResults(totalItemsCount, startTime, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        JSONArray searchResultsJSON;
                        try {
                            searchResultsJSON = object.getJSONArray("object");

                            // A non-empty page is appended. An empty page means no more results,
                            // and it may carry a reason in "message".
                            if (searchResultsJSON != null && searchResultsJSON.length() > 0) {

                                for (int i = 0; i < searchResultsJSON.length(); i++) {
                                    JSONObject profileObj = searchResultsJSON
                                            .getJSONObject(i);
                                    UserSearchResult item = new UserSearchResult(profileObj);
                                    adapter.add(item);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Log.d("unseen", "searchResultsJSON.length() == 0");
                                if (object.has("message")) {
                                    Log.d("unseen", "message exists");
                                    String message = object.getString("message");

                                    // Only STOP_EXPIRED gets a response, a snackbar whose action
                                    // reloads the search. Any other message is only logged.
                                    if (message.equals("STOP_EXPIRED")) {
                                        Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                                "Результаты поиска устарели",
                                                Snackbar.LENGTH_LONG);

                                        snackbar.setAction("Перегрузить",
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        reload();
                                                    }
                                                });

                                        snackbar.show();
                                    }
                                }
                            }

                        }
                        catch (JSONException e) {
                            // A malformed page is only printed, and no rows are added from it.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onConnectionError(String error) {

                    }
                });
            }

            @Override
            public void showButton(){

            }

            @Override
            public void hideButton()
            {

            }
        };
        gridView.setOnScrollListener(scrollListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_reload) {
            // Drops the kept results and replaces this screen with a fresh search.
            reload();
            return true;
        }

        if (id == R.id.action_settings) {
            // Settings open on the back stack. Saving there clears the static fields, so returning
            // here fetches results for the new settings.
            Fragment fragment = new SearchSettingsFragment();

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, "fragment_search_settings")
                        .addToBackStack(null)
                        .commit();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Save scroll position
     */
    @Override
    public void onPause() {
        // Skipped after reload. Otherwise the adapter's list is stored with startTime, so the next
        // instance keeps paging the same server-side search.
        if (saveGridView) {
            gridViewState = gridView.onSaveInstanceState();

            if (adapter != null) {
                ArrayList<UserSearchResult> savedResults = adapter.getSearchResults();

                gridViewBundle = new Bundle();
                gridViewBundle.putParcelableArrayList("users", savedResults);
                gridViewBundle.putInt("startTime", startTime);
            }
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate. This covers process or configuration recreation, which the static
        // fields do not.
        savedInstanceState.putInt("startTime", startTime);
    }

    /**
     * Clears the kept results and stops this instance from saving them on pause. It then puts a
     * new SearchFragment on the back stack, which finds nothing kept and calls loadUsers.
     */
    private void reload() {
        clearGridView();
        saveGridView = false;

        startTime = 0;
        Fragment fragment = new SearchFragment();

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment, "fragment_search")
                    .addToBackStack(null)
                    .commit();

            Log.d("unseen", "new Search fragment");
        }
    }


    /**
     * Requests the first page with offset 0 and no start time, takes the search's start time from
     * "extra", and appends each result to the adapter.
     */
    private void loadUsers() {
        // The adapter exists only after onCreateView, so a call before that does nothing.
        if (adapter == null) return;

        HTTP client;
        client = new HTTP();

        client.getSearchResults(0, null, new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    MyLog.d(response.toString());
                    JSONArray searchResultsJSON = response.getJSONArray("object");

                    // extra - start time
                    if (response.has("extra")) {
                        // Later pages from the scroll listener send this value back. Without
                        // "extra", startTime keeps its previous value.
                        startTime = response.getInt("extra");
                    }

                    for (int i = 0; i < searchResultsJSON.length(); i++) {
                        JSONObject obj = searchResultsJSON.getJSONObject(i);
                        UserSearchResult row = new UserSearchResult(obj);
                        adapter.add(row);
                    }
                    adapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    // A malformed response is only logged, leaving whatever rows were already
                    // added.
                    MyLog.d(e.toString());
                }
            }

            @Override
            public void onError(String message) {
                Log.e("unseen", "pfff:" + message);
            }

            @Override
            public void onConnectionError(String error) {
                MyLog.e(error);
                // Connection failures go to noInternet from MyFragment. Server errors are only
                // logged.
                noInternet();
            }
        });
    }

    /**
     * Static, so other screens can drop the kept results without holding an instance. Called by
     * reload and by the save in SearchSettingsFragment.
     */
    public static void clearGridView() {
        gridViewState = null;
        gridViewBundle = null;
    }
}
