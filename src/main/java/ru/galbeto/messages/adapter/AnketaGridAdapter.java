/*
 * Shows AnketaGridItem entries as rows with a title and a body text, putting each item's key in
 * the title and its value in the body. Every row is inflated from the singleView layout and
 * reports view type TYPE_SINGLE. Items are changed with add, addAll and clear and appear after
 * notifyDataSetChanged. Row views are reused through a Holder kept in the view tag.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.AnketaGridItem;

public class AnketaGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AnketaGridItem> anketaGridItems = new ArrayList<>();
    private int singleView;
    private int multiView;
    private LayoutInflater inflater;
    private View progressView;
    private View emptyView;

    public AnketaGridAdapter(Context context, int singleView, int multiView) {
        this.context = context;
        this.singleView = singleView;
        this.multiView = multiView;
    }

    /**
     * Adds one item three times, so all three rows share the same instance. No redraw follows.
     */
    public void fillDummy() {
        AnketaGridItem anketaGridItem = new AnketaGridItem("Заголовок", "Тело");

        anketaGridItems.add(anketaGridItem);
        anketaGridItems.add(anketaGridItem);
        anketaGridItems.add(anketaGridItem);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (progressView != null) progressView.setVisibility(View.GONE);
        // This only makes the empty view visible when there are no items. Nothing in this class
        // hides it again.
        if (getCount() == 0 && emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private static final Integer TYPE_MULTI = 2;
    private static final Integer TYPE_SINGLE = 1;
    private static final Integer TYPES_TOTAL = 2;

    /**
     * Every position gets type 1, which lies within the 0 to TYPES_TOTAL - 1 range that ListView
     * and GridView expect.
     */
    @Override
    public int getItemViewType(int position) {
        return TYPE_SINGLE;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_TOTAL;
    }

    @Override
    public int getCount() {
        return anketaGridItems.size();
    }

    public void add(AnketaGridItem anketaGridItem) {
        if (anketaGridItem == null) return;
        anketaGridItems.add(anketaGridItem);
    }

    /**
     * Replaces the list with the caller's list object instead of appending. A null argument is
     * ignored, and nothing is redrawn.
     */
    public void addAll(ArrayList<AnketaGridItem> anketaGridItems) {
        if (anketaGridItems == null) return;
        this.anketaGridItems = anketaGridItems;
    }

    @Override
    public AnketaGridItem getItem(int position) {
        return anketaGridItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clear() {
        anketaGridItems.clear();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Holder holder;

        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            convertView = inflater.inflate(singleView, null);
            holder = new Holder();
            holder.title = (TextView) convertView
                    .findViewById(R.id.title);
            holder.body = (TextView) convertView
                    .findViewById(R.id.body);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AnketaGridItem anketaGridItem = anketaGridItems.get(position);

        // A null entry can arrive only through addAll, since add rejects null. The view is
        // returned unbound, so a recycled view keeps the previous item's texts.
        if (anketaGridItem == null) {
            return convertView;
        }

        holder.title.setText(anketaGridItem.getKey());
        holder.body.setText(anketaGridItem.getValue());

        return convertView;
    }

    private static class Holder {
        TextView title;
        TextView body;
    }
}
