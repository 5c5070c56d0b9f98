/*
 * ListView that fills itself from a text array given in XML and measures itself tall enough to
 * show every row at once.
 */
package ru.galbeto.messages.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.galbeto.messages.R;

public class InfoListView extends ListView {
    public InfoListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InfoListView);
        // Index 0 is the first attribute declared in the InfoListView styleable; each entry
        // becomes one row bound to the info text view of list_row_infolistview.
        CharSequence[] entries = ta.getTextArray(0);
        // Without that attribute no adapter is set and the list stays empty.
        if (entries != null) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), R.layout.list_row_infolistview, R.id.info, entries);
            setAdapter(adapter);
        }
        ta.recycle();
    }

    // Measures with an unbounded height so the list shows all of its rows
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE>>2 is the largest size that fits beside the two mode bits MeasureSpec packs
        // into the int; with AT_MOST the list then reports the summed height of its rows.
        int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
