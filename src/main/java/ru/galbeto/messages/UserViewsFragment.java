/*
 * Shows a paged list of UserView items for a period of 1, 7 or 30 days, and opens AnketaFragment
 * when a row is tapped. The first page comes from loadUserViews with offset 0, and later pages are
 * appended by the EndlessScrollListener's loadMore. The items and the scroll position are cached
 * in static fields so a new instance can skip the network. onPause fills that cache when saveState
 * is set, and onCreateView restores from it. Choosing a period or calling clear() discards it.
 * period is static too, so the chosen range survives recreating the fragment.
 */
package ru.galbeto.messages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.UserViewsAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.UserView;
import ru.galbeto.messages.ui.MyFragment;

public class UserViewsFragment extends MyFragment {
	/**
	 * Static so the cached rows outlive this instance; holds the list under the key "userViews".
	 */
	private static Bundle listViewBundle;
	private static Parcelable listViewState;
	private ActionBar actionbar;
	private ListView listView;
	/**
	 * setTitle only knows 1, 7 and 30; any other value leaves the title suffix empty.
	 */
	private static Integer period = 1; // 1, 7, 30
	private UserViewsAdapter adapter;
	private EndlessScrollListener endlessScrollListener;
	private Fragment fragment;
	// defines if it is necessary to save listViewState
	// while fragment is paused.
	private static Boolean saveState = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setIsTopLevel(true);
		setHasOptionsMenu(true);
		setHasGalleryBar(true);
		saveState = true;
		actionbar = new ActionBar(getActivity());

		View rootView = inflater.inflate(R.layout.fragment_user_views, container, false);
		AppController.hideKeyboard(getActivity());

		listView = (ListView)rootView.findViewById(R.id.user_views);
		// get adapter
		adapter = new UserViewsAdapter(
				getActivity().getApplicationContext(),
				R.layout.list_row_contacts,
				rootView.findViewById(R.id.progressView),
				rootView.findViewById(R.id.emptyView));
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer oid = adapter.getUserView(position).getOid();
				// Rows with no oid, or an oid of 0, have no profile to open, so the tap is
				// ignored.
				if (oid == null || oid == 0) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putInt("contactOid", oid);
				fragment = new AnketaFragment();
				fragment.setArguments(bundle);

				if (fragment != null) {
					getFragmentManager().beginTransaction()
							.replace(R.id.frame_container, fragment, "fragment_anketa")
							.addToBackStack("fragment_anketa")
							.commit();
				}
			}
		});

		Boolean needLoad = true;

		// Both parts are needed: restoring a scroll position without its rows would point into an
		// empty list.
		if (listViewState != null && listViewBundle != null) {
			ArrayList<UserView> userViews = listViewBundle.getParcelableArrayList("userViews");
			// An empty cached list falls through to a fresh load.
			if (userViews != null && userViews.size() > 0) {
				adapter.fillWithUserViews(userViews);
				needLoad = false;
				setTitle();
				// Restored after the adapter is filled, so the saved position refers to rows that
				// exist.
				listView.onRestoreInstanceState(listViewState);
			}
		}

		// One client is shared by every loadMore call of this listener.
		final HTTP client = new HTTP();
		if (needLoad) {
			loadUserViews();
		}

		endlessScrollListener = new EndlessScrollListener("bottom") {

			@Override
			public void loadMore(int page, final int offset) {
				// period is read at call time, so pages fetched after a period switch use the new
				// range; the rows are appended to the existing ones.
				client.getViews(offset, period, new LoadCallback() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							JSONArray objects = jsonObject.getJSONArray("object");
							JSONObject object;
							Log.d("unseen", "from http: " + objects.toString());
							for (int i = 0; i < objects.length(); i++) {
								object = objects.getJSONObject(i);
								UserView lvItem = new UserView(object);
								adapter.add(lvItem);
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String s) {

					}

					@Override
					public void onConnectionError(String s) {

					}
				});
			}

			@Override
			public void hideButton() {

			}

			@Override
			public void showButton() {

			}
		};
		listView.setOnScrollListener(endlessScrollListener);


		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.user_views, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The cache is dropped before the switch, so any menu item, even one handled by super,
		// discards it.
		listViewState = null;
		listViewBundle = null;
		switch (item.getItemId()) {
			case R.id.action_24h :
				period = 1;
				break;
			case R.id.action_7days:
				period = 7;
				break;
			case R.id.action_30days:
				period = 30;
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		if (adapter != null && endlessScrollListener != null) {
			// Resetting the listener restarts paging from the first page to match the emptied
			// adapter.
			adapter.clear();
			endlessScrollListener.reset();
			loadUserViews();
		}
		return true;
	}

	public void setTitle() {
		if (actionbar == null) {
			return;
		}
		String suffix = "";
		// Switching on the Integer unboxes period.
		switch (period) {
			case 1:
				suffix = getString(R.string.user_views_1day);
				break;
			case 7:
				suffix = getString(R.string.user_views_7days);
				break;
			case 30:
				suffix = getString(R.string.user_views_30days);
				break;
		}
		actionbar.setTwoLinesTitle("Просмотры", suffix);
	}

	public void loadUserViews() {
		// adapter is null until onCreateView runs, so calls made before that do nothing.
		if (adapter == null) {
			return;
		}
		setTitle();
		adapter.clear();
		// Always the first page; later pages come through the scroll listener.
		final Integer offset = 0;

		// AsyncTask.execute runs the request on the shared serial background executor, off the
		// main thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				HTTP client = new HTTP();
				client.getViews(offset, period, new LoadCallback() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							JSONArray objects = jsonObject.getJSONArray("object");
							JSONObject object;
							for (int i = 0; i < objects.length(); i++) {
								object = objects.getJSONObject(i);
								UserView lvItem = new UserView(object);
								adapter.add(lvItem);
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String s) {
					}

					// Only connection failures are shown to the user; onError leaves the list
					// empty.
					@Override
					public void onConnectionError(String s) {
						noInternet();
					}
				});

			}
		});


	}

	/**
	 * Static so it can be called without an instance; the next onCreateView then loads fresh data.
	 */
	public static void clear() {
		Log.d("unseen", "UserViewsFragment.clear()");
		saveState = false;
		listViewState = null;
		listViewBundle = null;
	}

	@Override
	public void onPause() {
		if (saveState) {
			listViewState = listView.onSaveInstanceState();
			if (adapter != null) {
				ArrayList<UserView> userViews = adapter.getUserViews();
				listViewBundle = new Bundle();
				// Stored under the same key that onCreateView reads back.
				listViewBundle.putParcelableArrayList("userViews", userViews);
			}
		}
		super.onPause();
	}


}
