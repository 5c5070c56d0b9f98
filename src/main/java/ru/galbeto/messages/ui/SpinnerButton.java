/*
 * Spinner-like button built from the spinner_button layout: a text view with a drop-down arrow,
 * plus a separate error text view. It takes its hint from the standard android:hint attribute,
 * keeps the chosen text across recreation through SavedState, and routes clicks through one
 * internal listener to whatever listener callers set. setText, getText and setError read and
 * change what it shows.
 */
package ru.galbeto.messages.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.galbeto.messages.R;

public class SpinnerButton extends LinearLayout {
    private OnClickListener customOnClickListener = null;
    private String buttonText;
    private TextView textView = null;

    public SpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
        buttonInit(context, attrs);
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buttonInit(context, attrs);
    }

    @Override
    public Object getTag() {
        // Returns an empty string instead of null so callers can compare or concatenate the tag
        // without a null check.
        if (super.getTag() == null) return "";
        else return super.getTag();
    }

    private void buttonInit(Context context, AttributeSet attrs) {
        VectorDrawableCompat drawable;
        drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_menu_down, null);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as the root, so the layout's views become direct children and
        // findViewById below can find them.
        inflater.inflate(R.layout.spinner_button, this);

        textView =  (TextView) findViewById(R.id.text);

        // android:hint may be a resource reference such as @string/x, which gives a non-zero id,
        // or literal text, which gives 0 here and is then read as a plain string.
        int hintResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", 0);
        String hintString;
        if (hintResId != 0) hintString = getContext().getResources().getString(hintResId);
        else hintString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");

        // When there is no hint at all, the hint is left empty.
        if (hintString == null) textView.setHint("");
        else textView.setHint(hintString);

        // Relative compound drawables exist only from API 17, so on older versions the arrow is
        // not drawn.
        if (Build.VERSION.SDK_INT > 16) textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        if (buttonText != null) setText(buttonText);

        // Set once through super so the override below can never replace it; every click is
        // forwarded to the stored listener, if any.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("unseen", "we are clicked, hey ");
                if (customOnClickListener != null) customOnClickListener.onClick(v);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Passing null is ignored, so once set, a listener cannot be removed this way.
        if (l != null) customOnClickListener = l;
    }

    /**
     * Carries the button text next to the parent state; the private constructor must read the
     * parcel in the same order that writeToParcel writes it.
     */
    static class SavedState extends BaseSavedState {
        String buttonText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.buttonText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.buttonText);
        }

        /**
         * Android needs this CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Saves buttonText, which only changes through setText, rather than reading the text view.
        ss.buttonText = this.buttonText;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not made by this class goes to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // setText skips a null text, so a button saved before any text was set keeps its current
        // text.
        setText(ss.buttonText);
    }

    public void setError(String error) {
        TextView errorTextView = (TextView) findViewById(R.id.error);
        if (error == null) {
            // INVISIBLE rather than GONE keeps the error's space, so the layout does not shift
            // when an error appears.
            errorTextView.setVisibility(View.INVISIBLE);
            errorTextView.setText("");
        }
        else {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(error);
        }
    }

    public void setText(String text) {
        // Null is ignored, and buttonText is only updated when the text view exists, so saved
        // state matches what was displayed.
        if (text != null && textView != null) {
            textView.setText(text);
            buttonText = text;
        }
    }

    public String getText() {
        // Reads the displayed text, not buttonText, and gives an empty string before the layout is
        // inflated.
        if (textView != null) return textView.getText().toString();
        else return "";
    }


}
