/*
 * Shows a RecyclerView of selectable image thumbnails and tracks one selected index, with -1
 * meaning no selection. The list comes from the list constructor or from either setImagesList,
 * which pick the first checked item or check exactly the requested index. A tap selects the tapped
 * row, reports its index to the optional IntegerCallback and rebinds all rows. onBindViewHolder
 * then draws the selected row at full opacity with a selected background and every other row
 * dimmed.
 */
package ru.galbeto.messages.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import ru.galbeto.messages.R;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.callbacks.IntegerCallback;
import ru.galbeto.messages.model.ImageSelector;

public class ImageSelectorAdapter extends RecyclerView.Adapter<ImageSelectorAdapter.MyViewHolder> {

    private Integer selectedItemPosition = -1;
    private IntegerCallback callback;
    private List<ImageSelector> imagesList;

    /**
     * With this constructor imagesList stays null until setImagesList is called; getItemCount
     * returns 0 meanwhile.
     */
    public ImageSelectorAdapter(IntegerCallback callback) {
        this.callback = callback;

    }

    // preselects the first checked image
    public ImageSelectorAdapter(List<ImageSelector> imagesList) {
        this.imagesList = imagesList;

        for (int i = 0; i < imagesList.size(); i++) {
            ImageSelector imageSelector = imagesList.get(i);
            if (imageSelector.getChecked()) {
                selectedItemPosition = i;
                break;
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public RelativeLayout myBackground;
        public MyViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            myBackground = (RelativeLayout) view.findViewById(R.id.image_selector_bg);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Full opacity right away gives feedback on the tapped row; notifyDataSetChanged then
            // rebinds every row, so the previously selected one is dimmed again and only one row
            // shows as selected.
            thumbnail.setImageAlpha(255);

            selectedItemPosition = getAdapterPosition();
            myBackground.setSelected(true);
            if (callback != null) callback.onSuccess(selectedItemPosition);

            notifyDataSetChanged();

        }

    }

    /**
     * Clears the previous selection, so with no image checked nothing is selected.
     */
    public void setImagesList(List<ImageSelector> imagesList) {
        this.imagesList = imagesList;
        selectedItemPosition = -1;

        for (int i = 0; i < imagesList.size(); i++) {
            ImageSelector imageSelector = imagesList.get(i);
            if (imageSelector.getChecked()) {
                selectedItemPosition = i;
                break;
            }
        }
    }

    /**
     * selectedPosition is compared with the list index, not with any id field; only the item at that
     * index gets checked.
     */
    public void setImagesList(List<ImageSelector> imagesList, int selectedPosition) {
        this.imagesList = imagesList;
        selectedItemPosition = -1;

        // If selectedPosition is out of range every item is unchecked and nothing is selected.
        for (int i = 0; i < imagesList.size(); i++) {
            ImageSelector imageSelector = imagesList.get(i);

            if (selectedPosition == i) {
                imageSelector.setChecked(true);
            } else {
                imageSelector.setChecked(false);
            }

            // Only the item at selectedPosition was just checked, so this picks that index.
            // Example: three items and selectedPosition 1 leave items 0 and 2 unchecked and the
            // selection at 1.
            if (imageSelector.getChecked()) {
                selectedItemPosition = i;
            }
        }
    }

    /**
     * Returns 0 when nothing is selected, the same value as when the first item is selected, so
     * callers cannot tell these apart from the result.
     */
    public Integer getSelectedItemPosition() {
        if (selectedItemPosition != null && selectedItemPosition >= 0) {
            return selectedItemPosition;
        }
        return 0;
    }

    /**
     * Returns the selected item's num field rather than its index, or 0 with no selection.
     */
    public Integer getSelectedItemNum() {
        if (selectedItemPosition != null && selectedItemPosition >= 0) {
            return imagesList.get(selectedItemPosition).getNum();
        }
        return 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_image_selector, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // position is boxed here, so equals compares values; a selection of -1 matches no row.
        if (selectedItemPosition.equals(position)) {
            holder.thumbnail.setImageAlpha(255);
            holder.myBackground.setSelected(true);
        } else {
            holder.thumbnail.setImageAlpha(100);
            holder.myBackground.setSelected(false);
        }

        ImageSelector imageSelector = imagesList.get(position);
        // Loads with the application context held by AppController rather than the parent view's
        // context.
        Glide.with(AppController.appContext).load(imageSelector.getThumbnailUrl()).into(holder.thumbnail);

    }

    @Override
    public int getItemCount() {
        if (imagesList == null) {
            return 0;
        }
        return imagesList.size();
    }

}
