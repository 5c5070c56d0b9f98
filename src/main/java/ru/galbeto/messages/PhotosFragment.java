/*
 * Shows one contact's photos in a swipeable pager, with a "current/total" counter and a lock icon
 * over hidden photos. onCreateView reads the contact id and requested page from the arguments and
 * builds one PhotosAdapter that the pager and both network callbacks share. It then requests the
 * contact's profile and fills the adapter from the profile's photos. Tapping the lock asks for a
 * password, and getPhotos with that password adds the returned photos to the same adapter. The
 * shown page survives recreation through onSaveInstanceState and onCreate, and a restored page
 * overrides the requested one.
 */
package ru.galbeto.messages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.PhotosAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Anketa;

public class PhotosFragment extends Fragment{
    private View rootView;
    private Integer contactOid;
    /**
     * Page to open once the profile photos arrive; it comes from the "position" argument or from a
     * restored page.
     */
    private Integer askedPhotoPosition;
    private String hiddenPhotosPassword = "";
    /**
     * -1 means no page was restored, and the ">= 0" check in onCreateView relies on this.
     */
    private Integer currentPhoto = -1;
    private TextView counter;
    private ImageView lock;
    private ViewPager viewPager;
    private HTTP client;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Saves the live pager page while the view exists; otherwise it re-saves the restored value,
     * so the page also survives a recreation that never built a view.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(viewPager!=null){
            outState.putInt("currentPhoto", viewPager.getCurrentItem());
        }else{
            outState.putInt("currentPhoto", currentPhoto);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            // Replaces the -1 default, so onCreateView will jump to this page instead of the
            // requested one.
            currentPhoto = savedInstanceState.getInt("currentPhoto");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        final MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setBackButton();
        final Bundle bundle = this.getArguments();
        // Arguments must be set by the caller; Bundle.getInt yields 0 for a missing key, so an
        // absent "position" opens the first photo.
        contactOid = bundle.getInt("contactOid");
        askedPhotoPosition = bundle.getInt("position");
        // a restored page takes precedence over the requested one
        if(currentPhoto>=0 && !askedPhotoPosition.equals(currentPhoto)){
            askedPhotoPosition = currentPhoto;
        }
        rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        // Snackbars are anchored to the activity's coordinator layout rather than to this
        // fragment's view.
        coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);
        // One adapter is shared by the pager and both load paths, so hidden photos are appended
        // after the profile photos.
        final PhotosAdapter adapter = new PhotosAdapter(this, AppController.appContext);
        client = new HTTP();
        lock = (ImageView)rootView.findViewById(R.id.lock);
        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Введите пароль от скрытых фото");
                final View theView = inflater.inflate(R.layout.dialog_hidden_photos_password, container, false);
                final EditText input = (EditText) theView.findViewById(R.id.password);
                builder.setView(theView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered password is kept in a field and sent to getPhotos.
                        hiddenPhotosPassword = input.getText().toString();
                        client.getPhotos(contactOid, hiddenPhotosPassword, new CallbackJSON() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                Log.d("unseen", response.toString());
                                adapter.addPhotos(response);
                                // Attaching the adapter again makes the pager rebuild its pages
                                // with the added photos, and the counter is reset to page 1 of the
                                // new total.
                                viewPager.setAdapter(adapter);
                                counter.setText("1/" + String.valueOf(adapter.getCount()));
                                // INVISIBLE hides the lock but keeps its layout space, unlike the
                                // GONE used on page changes.
                                lock.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(String error) {
                                Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG).show();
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
        ActionBar actionBar = new ActionBar(getActivity());
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // ViewPager page margins are in pixels.
        viewPager.setPageMargin(24);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so the third of five photos reads "3/5". The lock
                // shows only when the adapter marks the selected photo as hidden.
                counter.setText(String.valueOf(position + 1) + "/" + String.valueOf(adapter.getCount()));
                if(adapter.isHidden(position)){
                    lock.setVisibility(View.VISIBLE);
                }else{
                    lock.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Both the page listener and the network callbacks write to this field.
        counter = (TextView)rootView.findViewById(R.id.view_pager_counter);
        client.getAnketa(contactOid, new LoadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject object = response.getJSONObject("object");
                    Log.d("unseen", "ANKETA: " + object.toString());
                    Anketa anketa = new Anketa(object);
                    // The adapter is already attached, so notifyDataSetChanged is what makes the
                    // pager show the new photos.
                    adapter.addPhotos(anketa.getPhotos());
                    adapter.notifyDataSetChanged();
                    // With no photos, the counter and the lock are left as inflated.
                    if(adapter.getCount()>0){
                        counter.setText("1/" + String.valueOf(adapter.getCount()));
                        if(adapter.isHidden(0)){
                            lock.setVisibility(View.VISIBLE);
                        }else{
                            lock.setVisibility(View.GONE);
                        }
                    }
                    if(askedPhotoPosition!=null){
                        // A jump without animation to a different page fires onPageSelected, which
                        // updates the counter and the lock; a requested position of 3 shows "4/N".
                        viewPager.setCurrentItem(askedPhotoPosition, false);
                    }
                } catch (JSONException e) {
                    // A profile without an "object" field is only logged, and the pager stays
                    // empty.
                    Log.e("unseen", "failed...getAnketa()");
                }
            }

            // Server and connection errors are ignored here and leave the pager empty.
            @Override
            public void onError(String error) {

            }

            @Override
            public void onConnectionError(String error) {

            }
        });
        actionBar.setSimpleTitle("Фотографии");
        return rootView;
    }
}
