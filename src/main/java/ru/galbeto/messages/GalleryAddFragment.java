/*
 * Shows whether the user is placed in the gallery, and lets them buy placements or go on to edit
 * their slogan or view the gallery. onCreateView inflates the layout and asks the server for the
 * current placement info. When the reply arrives, the callback fills in the slogan and thumbnail
 * and shows either the active block or the not-active block, then the outer wrapper. The pay
 * button turns the spinner position into a placement count, sends it, and reports the result in a
 * Snackbar. The edit icons open GalleryEditFragment and the show button opens GalleryFragment,
 * each replacing the frame container and going on the back stack.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.ui.MyFragment;

public class GalleryAddFragment extends MyFragment {


    /**
     * Looked up on the activity rather than in this fragment's layout, so the pay request's
     * Snackbars attach to the activity's coordinator view. It is set in onCreateView before any
     * listener can fire.
     */
    private CoordinatorLayout coordinatorLayout;


    public GalleryAddFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_gallery_add, container, false);
        ActionBar ab = new ActionBar(getActivity());
        ab.setSimpleTitle("Стать в галерею");
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        // These are final so the response callback and the click listener below can reach them.
        final ImageView thumbNail = (ImageView) rootView.findViewById(R.id.thumbnail);
        final TextView slogan = (TextView) rootView.findViewById(R.id.slogan);
        final Spinner quantitySpinner = (Spinner) rootView.findViewById(R.id.quantity_spinner);

        HTTP client = new HTTP();
        // The reply arrives later, possibly after the user has left this screen, so the callback
        // checks isAdded before it touches resources or views.
        client.getAddToGalleryInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject ob) {
                // getResources throws on a fragment that is not attached, so a late reply is
                // dropped here.
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject jsonObject = ob.getJSONObject("object");
                    // Only an active value of exactly 1 counts as active; a missing key or any
                    // other number shows the not-active block instead.
                    if (jsonObject.has("active") && jsonObject.getInt("active")==1) {

                        if (jsonObject.has("slogan")) {
                            String visibleSlogan = jsonObject.getString("slogan");
                            // An empty slogan is replaced by a fixed placeholder in grey; when the
                            // key is absent the view keeps its layout text.
                            if (visibleSlogan.equals("")) {
                                slogan.setText("Без приветствия");
                                slogan.setTextColor(getResources().getColor(R.color.text_subtitle_grey));
                            } else {
                                slogan.setText(visibleSlogan);
                            }
                        }
                        if (jsonObject.has("thumbnail_url")) {
                            // Glide is bound to the application context, so the image load does
                            // not follow this fragment's lifecycle.
                            Glide.with(AppController.appContext)
                                    .load(jsonObject.getString("thumbnail_url"))
                                    .into(thumbNail);
                        }
                        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.active_wrapper);
                        linearLayout.setVisibility(View.VISIBLE);

                    } else {
                        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.not_active_wrapper);
                        relativeLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {

                }


                // This runs after the try block, so the outer wrapper appears even when parsing
                // threw; in that case neither inner block may be visible.
                RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.wrapper);
                relativeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onConnectionError(String message) {
                noInternet();
            }

            @Override
            public void onError(String message) {

            }
        });

        Button payGallery = (Button) rootView.findViewById(R.id.gallery_pay_account);
        payGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // spinner position -> number of gallery placements
                Integer selected = quantitySpinner.getSelectedItemPosition();
                // Positions 0 to 3 become 1, 3, 5 and 10 placements, so position 2 sends 5. Any
                // other position, including -1 when nothing is selected, is sent unchanged.
                if (selected==0) {
                    selected = 1;
                } else if (selected==1) {
                    selected = 3;
                } else if (selected==2) {
                    selected = 5;
                } else if (selected==3) {
                    selected = 10;
                }
                HTTP client = new HTTP();
                client.addToGallery(selected, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject ob) {

                        Snackbar.make(coordinatorLayout, "Успешно оплачено со счета", Snackbar.LENGTH_LONG).show();

                    }

                    @Override
                    public void onError(String message) {
                        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String message) {
                        // Shows the app's own string resource rather than the callback's message.
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });

        ImageView editBtn = (ImageView) rootView.findViewById(R.id.slogan_edit);
        ImageView editBtnNotActive = (ImageView) rootView.findViewById(R.id.slogan_edit_not_active);

        // One listener is shared by both edit icons, so either one opens the same editor.
        View.OnClickListener editBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryEditFragment galleryEditFragment = new GalleryEditFragment();

                // Because the transaction uses replace plus addToBackStack, Back returns here;
                // onCreateView then runs again and fetches the info anew, so edits show up.
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, galleryEditFragment, "fragment_gallery_edit")
                        .addToBackStack(null)
                        .commit();
            }
        };
        editBtn.setOnClickListener(editBtnClick);
        editBtnNotActive.setOnClickListener(editBtnClick);

        Button showGallery = (Button) rootView.findViewById(R.id.gallery_show);
        showGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryFragment galleryFragment = new GalleryFragment();

                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, galleryFragment, "fragment_gallery")
                        .addToBackStack(null)
                        .commit();

            }
        });

        return rootView;
    }


}
