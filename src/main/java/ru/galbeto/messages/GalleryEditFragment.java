/*
 * Lets the user edit their gallery slogan, pick one image, and save both to the server.
 * onCreateView loads the current slogan and the selectable images into an EditText and an
 * ImageSelectorAdapter. The save button sends the adapter's selected item together with the edited
 * text. The adapter reports each new pick through a callback into selectedItem.
 * onSaveInstanceState stores that value and onCreate restores it, so a recreated fragment
 * reapplies the pick once the images load again.
 */
package ru.galbeto.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.ImageSelectorAdapter;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.ImageSelector;
import ru.galbeto.messages.ui.MyFragment;

public class GalleryEditFragment extends MyFragment {


    private CoordinatorLayout coordinatorLayout;
    /**
     * Null until the adapter reports a pick or one is restored; it is boxed so that null can mean
     * no pick.
     */
    private Integer selectedItem;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Skipped when null, because putInt takes a primitive and unboxing null would throw.
        if (selectedItem!=null) {
            savedInstanceState.putInt("selectedItem", selectedItem);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a saved pick selectedItem stays null, so the adapter keeps its default choice.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectedItem")) {
            selectedItem = savedInstanceState.getInt("selectedItem");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIsTopLevel(false);


        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_gallery_edit, container, false);
        ActionBar ab = new ActionBar(getActivity());
        ab.setSimpleTitle("Редактировать приветствие");
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        final RecyclerView thumbnails = (RecyclerView) rootView.findViewById(R.id.thumbnails);

        // Each selection in the adapter is copied into selectedItem. The save button reads the
        // adapter directly, so this copy only feeds state saving and the later reload.
        final ImageSelectorAdapter adapter = new ImageSelectorAdapter(new IntegerCallback() {
                                                  @Override
                                                  public void onSuccess(Integer selectedItemParam) {
                                                      selectedItem = selectedItemParam;
                                                  }
                                              });
        final EditText edit = (EditText) rootView.findViewById(R.id.slogan);

        // The adapter is attached empty here and filled when the server reply arrives.
        thumbnails.setAdapter(adapter);
        HTTP selectGalleryHTTP = new HTTP();

        selectGalleryHTTP.getAddToGalleryEditInfo(new LoadCallback() {
            @Override
            public void onSuccess(JSONObject ob) {

                List<ImageSelector> images = new ArrayList<ImageSelector>();
                try {
                    JSONObject jsonObject = ob.getJSONObject("object");
                    // A missing or empty slogan leaves the EditText with its layout text.
                    if (jsonObject.has("slogan") && jsonObject.getString("slogan").length()>0) {
                        String visibleSlogan = jsonObject.getString("slogan");
                        edit.setText(visibleSlogan);
                    }
                    // A missing images array throws and skips the adapter update, even though the
                    // slogan may already have been set.
                    JSONArray jsonImages = jsonObject.getJSONArray("images");
                    for (Integer i=0; i<jsonImages.length(); i++) {

                        JSONObject image = jsonImages.getJSONObject(i);
                        images.add(new ImageSelector(image));
                    }
                    // A pick saved before recreation is handed back with the list, so after a
                    // rotation the user's choice is kept rather than reset.
                    if (selectedItem==null) {
                        adapter.setImagesList(images);
                    } else {
                        adapter.setImagesList(images, selectedItem);
                    }
                    // The adapter is notified explicitly after the list is swapped, so the
                    // RecyclerView redraws with the new images.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.d("unseen", "bad json:"+e.toString());
                }
                // Shown even after a parse error, so the form appears with whatever was filled in.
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

        Button galleryEdit = (Button) rootView.findViewById(R.id.gallery_edit);
        galleryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from the adapter at click time, so the save uses the item highlighted now,
                // whether it was just tapped or restored.
                Integer selectedImageId = adapter.getSelectedItemNum();
                String slogan = edit.getText().toString();
                HTTP gallerySave = new HTTP();
                // The slogan goes exactly as typed; an empty field is sent as an empty string.
                gallerySave.gallerySave(selectedImageId, slogan, new LoadCallback() {

                    @Override
                    public void onSuccess(JSONObject ob) {

                        Snackbar.make(coordinatorLayout, "Успешно изменен", Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String message) {
                        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String message) {
                        Snackbar.make(coordinatorLayout, getString(R.string.snckbr_no_internet), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
        return rootView;
    }
}
