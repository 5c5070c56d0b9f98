/*
 * Shows one contact's profile: a swipeable photo pager with a position counter and a lock icon,
 * then a table of profile sections built from a JSON response, plus online status. onCreate
 * restores the photo URLs and the selected index from saved state. onCreateView reads contactOid
 * from the arguments, wires the pager, adapter and listeners, and then requests the profile
 * asynchronously, filling the views in the callback. Photos come from saved state when restoring
 * and from the profile response otherwise, so both sources never load in the same creation. Menu
 * actions mark a favourite or open a message screen, the latter only after the response has
 * supplied contactId.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.PhotosAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Anketa;
import ru.galbeto.messages.ui.MyFragment;
import ru.galbeto.messages.ui.UiHelper;

/**
 * AnketaFragment
 * 
 * fragment_anketa.xml
 * 
 */
public class AnketaFragment extends MyFragment {
	
	/**
	 * Shown only while the current page is reported hidden by adapter.isHidden; tapping it asks
	 * for a password and fetches hidden photos into the same adapter.
	 */
	private ImageView lock;
	private PhotosAdapter adapter;
	private ViewPager viewPager;
	private HTTP client;
	private TextView counter;
	private CoordinatorLayout coordinatorLayout;
	private View rootView;
	/**
	 * Set from the arguments in onCreateView and passed to every request and to the fragments
	 * opened from here.
	 */
	private Integer contactOid;
	/**
	 * Stays null until the profile response arrives, so the send-message action does nothing
	 * before then.
	 */
	private Integer contactId;
	/**
	 * Defaults to true when the argument is absent.
	 */
	private Boolean showSendButton;
	private String hiddenPhotosPassword = "";
	/**
	 * Decides in onCreateView whether photos come from the restored URL list or from the profile
	 * response.
	 */
	private Boolean fromSavedInstanceState = false;
	/**
	 * After a restore this holds whatever the bundle returned, which may be null; the restore
	 * branch in onCreateView checks for that.
	 */
	private ArrayList<String> photoUrls = new ArrayList<>();
	/**
	 * Written by onPause and by restore, and read after photos are added to reposition the pager
	 * without animation.
	 */
	private Integer currentPhoto = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("unseen", "AnketaFragment.onCreate()");

		if (savedInstanceState != null) {
			Log.d("unseen", "AnketaFragment.onCreate() savedInstanceState exists");
			fromSavedInstanceState = true;
			photoUrls = savedInstanceState.getStringArrayList("photoUrls");
			currentPhoto = savedInstanceState.getInt("currentPhoto");
		} else {
			Log.d("unseen", "AnketaFragment.onCreate() empty savedInstanceState");
			fromSavedInstanceState = false;
		}
	}

	/**
	 * Prefers the live adapter and pager when a view exists; otherwise it saves the fields, so a
	 * fragment saved again before its view is rebuilt keeps what it restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		Log.d("unseen", "AnketaFragmen.onSaveInstanceState()");
		super.onSaveInstanceState(savedInstanceState);
		if(adapter==null || viewPager==null) {
			savedInstanceState.putStringArrayList("photoUrls", photoUrls);
			savedInstanceState.putInt("currentPhoto", currentPhoto);
		} else {
			savedInstanceState.putStringArrayList("photoUrls", adapter.getPhotoUrls());
			savedInstanceState.putInt("currentPhoto", viewPager.getCurrentItem());
		}
	}
	
	public AnketaFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.d("unseen", "AnketaFragmen.onCreateView()");
		
		setIsTopLevel(false);
		setHasOptionsMenu(true);
		
		Bundle bundle = getArguments();
		// Requires arguments to be set; a missing key reads as 0.
		contactOid = bundle.getInt("contactOid");
		showSendButton = bundle.getBoolean("showSendButton", true);
		
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_anketa, container, false);

		coordinatorLayout = ((CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout));

		// Tapping a photo opens PhotosFragment at the tapped position, replacing this screen and
		// adding to the back stack so Back returns here.
		adapter = new PhotosAdapter(this, AppController.appContext, new IntegerCallback() {
			@Override
			public void onSuccess(Integer position) {
				Log.d("unseen", "pager imageview clicked");
				
				Bundle bundle = new Bundle();
				bundle.putInt("contactOid", contactOid);
				bundle.putInt("position", position);

				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = new PhotosFragment();
				fragment.setArguments(bundle);
				
				// The fragment manager can be null once the fragment is detached; the tap is then
				// ignored.
				if(fragmentManager!=null) {
					fragmentManager
						.beginTransaction()
						.replace(R.id.frame_container, fragment, "fragment_photos")
						.addToBackStack(null)
						.commit();
				}
			}
		});

		client = new HTTP();
		
		lock = (ImageView) rootView.findViewById(R.id.lock);
		lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Введите пароль от скрытых фото");

				final View view = inflater.inflate(R.layout.dialog_hidden_photos_password, container, false);
				final EditText input = (EditText) view.findViewById(R.id.password);

				builder.setView(view);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hiddenPhotosPassword = input.getText().toString();
						
						Log.d("unseen", "hidden photos password entered");
						
						// Sends the entered password with contactOid; on success the returned
						// photos are appended to the adapter.
						client.getPhotos(contactOid, hiddenPhotosPassword, new CallbackJSON() {
							@Override
							public void onSuccess(JSONObject response) {
								Log.d("unseen", response.toString());
								
								adapter.addPhotos(response);
								// Assigning the adapter again makes the pager rebuild its pages to
								// include the appended photos; the counter is then written for the
								// first page.
								viewPager.setAdapter(adapter);

								counter.setText("1" + "/" + adapter.getCount());
								
								// INVISIBLE keeps the icon's space in the layout, unlike the GONE
								// used when paging.
								lock.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onError(String message) {
								final Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
								snackbar.show();
							}
						});
					}
				});
				builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
		
		//hide keyboard
		AppController.hideKeyboard(AnketaFragment.this.getActivity());

		// set actionbar in simple mode
		final ActionBar actionbar = new ActionBar(AnketaFragment.this.getActivity());
		actionbar.setSimpleTitle("");

		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		counter = (TextView) rootView.findViewById(R.id.view_pager_counter);

		// apply adapter to viewpager
		viewPager.setAdapter(adapter);
		// Keeps the counter 1-based and the lock in step with paging; selecting position 2 of 5
		// pages shows "3/5".
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				counter.setText((position + 1) + "/" + adapter.getCount());
				if(adapter.isHidden(position))
					lock.setVisibility(View.VISIBLE);
				else
					lock.setVisibility(View.GONE);
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// Restored photos are shown at once, before the profile request returns, and the pager
		// jumps to the saved page.
		if(fromSavedInstanceState && photoUrls!=null) {
			adapter.addPhotos(photoUrls);
			adapter.notifyDataSetChanged();
			
			if(currentPhoto != null) {
				viewPager.setCurrentItem(currentPhoto, false);
				Log.d("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(currentPhoto, false);");
			} else {
				Log.d("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(null, false);");
			}
		}

		// get anketa
		client.getAnketa(contactOid, new LoadCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// The response can arrive after the fragment is detached, when getResources and
				// the views are no longer usable.
				if (!isAdded()) {
					return;
				}

				// Dimensions are truncated to whole pixels for the padding used in DOUBLE rows.
				final int activityMargin = (int) getResources().getDimension(R.dimen.activity_margin);
				final int activityMarginMicro = (int) getResources().getDimension(R.dimen.activity_margin_micro);

				try {
					// A missing "object" key, or any later malformed field, throws JSONException;
					// the catch below only logs it, leaving the views filled up to that point.
					final JSONObject object = response.getJSONObject("object");
					final Anketa anketa = new Anketa(object);
					contactId = anketa.getId();

					final TextView place_description = (TextView) rootView.findViewById(R.id.place_description);
					place_description.setText(anketa.getPlaceDescription());

					final String name = anketa.getName();
					// Age is appended only when positive; age 25 gives the name followed by ",
					// 25".
					String title = name;
					if (anketa.getAge() > 0) {
						title += ", " + anketa.getAge();
					}
					actionbar.setSimpleTitle(title);

					final LinearLayout wrapper = (LinearLayout) rootView.findViewById(R.id.wrapper);
					// The wrapper becomes visible only once the data has been parsed.
					wrapper.setVisibility(View.VISIBLE);
					
					// On a fresh view the photos come from the response; when the view is rebuilt
					// from the back stack, onCreate does not run again, so the flag is still false
					// and currentPhoto from onPause restores the page.
					if(!fromSavedInstanceState) {
						adapter.addPhotos(anketa.getPhotos());
						adapter.notifyDataSetChanged();
						
						if(currentPhoto != null) {
							viewPager.setCurrentItem(currentPhoto, false);
							Log.d("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(currentPhoto, false);");
						} else {
							Log.d("unseen", "AnketaFragment.onCteateView viewPager.setCurrentItem(null, false);");
						}
					}
					
					// With no photos the counter and lock keep their layout defaults.
					if(adapter.getCount()>0) {
						counter.setText((viewPager.getCurrentItem() + 1) + "/" + adapter.getCount());
						if(adapter.isHidden(viewPager.getCurrentItem()))
							lock.setVisibility(View.VISIBLE);
						else
							lock.setVisibility(View.GONE);
					}
					
					// Each part has a "name" header and an optional "data" array of entries typed
					// SINGLE or DOUBLE; other types are skipped.
					JSONArray parts = anketa.getAnketa();
					
					Log.d("unseen", "ANKETA: " + parts.toString());

					TableLayout layout = (TableLayout) rootView.findViewById(R.id.anketa_table);
					
					for (int i = 0; i < parts.length(); i++) {
						JSONObject part = parts.getJSONObject(i);
						String partName = part.getString("name");
						TextView item = (TextView) inflater.inflate(R.layout.anketa_part, null);
						
						item.setText(partName);
						layout.addView(item);
				
						if (part.has("data")) {
							JSONArray data = part.getJSONArray("data");
					
							for (int j = 0; j < data.length(); j++) {
								JSONObject d = data.getJSONObject(j);
								String type = d.getString("type");
						
								Log.d("unseen", "type:" + type);
						
								// A SINGLE entry fills a whole row: zero width with weight 1 lets
								// the cell take all remaining width.
								if (type.equals("SINGLE")) {
									String singleText = d.getString("data");
									TextView singleItem = (TextView) inflater.inflate(R.layout.anketa_single, null);
									singleItem.setText(singleText);
									
									TableRow row = new TableRow(getActivity().getApplicationContext());
									row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
									
									TableRow.LayoutParams tableParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
									tableParams.weight = 1;
									
									row.addView(singleItem, tableParams);
									layout.addView(row);
								} else if (type.equals("DOUBLE")) {
									// A DOUBLE entry's data is an array of pairs, each with a
									// title at index 0 and a body at index 1.
									TableRow row;
									JSONArray pairs = d.getJSONArray("data");
									int count = pairs.length();
									// two entries per row, rounded up
									int m = count % 2;
									// With 5 pairs, m is 1 and div becomes 2 + 1 = 3 rows; with 4
									// pairs it is 2 rows; with none, no rows are added.
									int div = (count - m) / 2;
									if (m > 0)
										div += 1;

									for (int n = 0; n < div; n++) {
										row = new TableRow(getActivity().getApplicationContext());
										row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
										row.setPadding(activityMargin, activityMarginMicro, 0, activityMarginMicro);
										
										// The same weighted params serve both cells, so two cells
										// split the row equally.
										TableRow.LayoutParams tableParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
										tableParams.weight = 1;

										// k indexes the row's first pair; for row n = 2 it is pair
										// 4.
										int k = n * 2;
										
										JSONArray pair = pairs.getJSONArray(k);
										String pairTitle = pair.getString(0);
										String pairBody = UiHelper.flatJSONArray(pair.get(1));
										
										final LinearLayout pairItem = (LinearLayout) inflater.inflate(R.layout.anketa_strings, null);
										final TextView title1 = (TextView) pairItem.findViewById(R.id.title);
										final TextView body = (TextView) pairItem.findViewById(R.id.body);
										
										pairItem.setPadding(0, 0, activityMargin, 0);
										pairBody = UiHelper.unescapeHtml4(pairBody);
										
										title1.setText(pairTitle);
										body.setText(pairBody);
										
										row.addView(pairItem, tableParams);
										
										// The second cell is added only if that index exists; with
										// 5 pairs the third row has k = 4, and 5 is not less than
										// 5, so that row holds one cell.
										if ((k + 1) < count) {
											k++;
											JSONArray pair2 = pairs.getJSONArray(k);
											String pair2Title = pair2.getString(0);
											String pair2Body = UiHelper.flatJSONArray(pair2.get(1));
											
											final LinearLayout pair2Item = (LinearLayout) inflater.inflate(R.layout.anketa_strings, null);
											TextView title2 = (TextView) pair2Item.findViewById(R.id.title);
											TextView body2 = (TextView) pair2Item.findViewById(R.id.body);
											
											pair2Item.setPadding(0, 0, activityMargin, 0);
											pair2Body = UiHelper.unescapeHtml4(pair2Body);
											
											title2.setText(pair2Title);
											body2.setText(pair2Body);
											
											row.addView(pair2Item, tableParams);
										}
										
										layout.addView(row);
									}
								}
							}
						}
					}

					ImageView onlineStatusImage = (ImageView) rootView.findViewById(R.id.online_status_image);
					TextView onlineStatusText = (TextView) rootView.findViewById(R.id.online_status_text);
					onlineStatusText.setText(anketa.getLastOnline());

					// The icon is chosen from userIsOnline, and the text comes from getLastOnline.
					if(anketa.userIsOnline())
						onlineStatusImage.setImageResource(R.drawable.ic_online_orange_24dp);
					else
						onlineStatusImage.setImageResource(R.drawable.ic_online_grey_24dp);

				} catch (JSONException e) {
					Log.e("unseen", "failed...getAnketa()");
				}
			}

			@Override
			public void onError(final String message) {
				// Same guard as in onSuccess, since the snackbar is posted after an asynchronous
				// call.
				if (!isAdded()) {
					return;
				}
				Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
			}

			@Override
			public void onConnectionError(final String message) {
				noInternet();
			}
		});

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
		inflater.inflate(R.menu.anketa, menu);

		// When the flag is false, the send item keeps the visibility set in the menu resource.
		if (showSendButton) {
			menu.findItem(R.id.action_send_message).setVisible(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving the page here lets a view rebuilt from the back stack, or a save made after the
		// view is gone, return to the same photo.
		if(viewPager != null)
			currentPhoto = viewPager.getCurrentItem();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_favorite:
				// The confirmation and the favourite marker appear before the server call; its
				// result is only logged, so a failed request leaves them shown.
				Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_favorite), Snackbar.LENGTH_LONG);
				snackbar.show();
				
				if(rootView != null) {
					View isFavoured = rootView.findViewById(R.id.isFavoured);
					isFavoured.setVisibility(View.VISIBLE);
				}
				
				client.addFavourite(contactOid, new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						Log.d("unseen", "addFavourite() on onReceiveResult() done");
					}
				});
				break;
			case R.id.action_send_message:
				// Before the profile response arrives there is no contactId to pass, so the tap is
				// ignored.
				if (contactId != null) {
					Fragment fragment = new MessagesFragment();

					Bundle bundle = new Bundle();
					bundle.putInt("contactOid", contactOid);
					bundle.putInt("contactId", contactId);
					// Tells the message screen not to offer a link back to this profile.
					bundle.putBoolean("show_anketa_button", false);
					fragment.setArguments(bundle);

					if(fragment != null)
						getFragmentManager()
								.beginTransaction()
								.replace(R.id.frame_container, fragment, "fragment_messages")
								.addToBackStack("fragment_messages")
								.commit();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	public Integer getContactOid() {
		// Returns 0 until onCreateView has read the arguments.
		return (contactOid!=null) ? contactOid : 0;
	}
}
