/*
 * Image view that is always as tall as it is wide.
 */
package ru.galbeto.messages.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int default_style) {
        super(context, attributeSet, default_style);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Lets the normal pass pick the width, then reuses it as the height; a 120 px wide cell
        // yields 120×120 whatever the height spec.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
