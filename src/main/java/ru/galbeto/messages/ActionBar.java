/*
 * Drives the activity's single toolbar by view id, switching between a plain title, a title with
 * subtitle, and a contact with a round thumbnail and click targets. Every title setter first calls
 * turnOffTypingDots, which cancels a pending typing end and hides the dots, so a new title always
 * replaces an earlier typing notice. setContactIsTyping replaces the subtitle with animated dots
 * and a typing label, then schedules typingEnd to put the caller's text back after a fixed delay.
 * An instance holds only the activity, so any number of them can drive the same toolbar.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.galbeto.messages.ui.GlideCircleTransform;
import ru.galbeto.messages.ui.TypingDrawable;

public class ActionBar{

    /**
     * All view lookups go through this activity, so every setter needs it to contain the toolbar
     * views.
     */
    private Activity activity;
    /** The pending end of the typing notice; the one toolbar is shared by every ActionBar. */
    private static Runnable typingEnd;

    public ActionBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows title and subtitle as two lines aligned to the bottom of the title area, with the
     * thumbnail hidden.
     */
    public void setTwoLinesTitle(String title, String subtitle) {
        turnOffTypingDots();
        activity.findViewById(R.id.toolbar_thumbnail).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.VISIBLE);
        TextView title_textview = (TextView)activity.findViewById(R.id.toolbar_title);
        title_textview.setText(title);
        title_textview.setVisibility(View.VISIBLE);
        TextView subtitle_textview = (TextView)activity.findViewById(R.id.toolbar_subtitle);
        subtitle_textview.setText(subtitle);
        subtitle_textview.setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.BOTTOM);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);
    }

    /**
     * Single centred line: the subtitle block, the dots image and the thumbnail are hidden, and
     * the title layout is centred vertically.
     */
    public void setSimpleTitle(String title) {
        turnOffTypingDots();
        TextView title_textview = (TextView)activity.findViewById(R.id.toolbar_title);
        title_textview.setText(title);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_subtitle_image).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_thumbnail).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.CENTER_VERTICAL);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
    }

    /**
     * Same two-line layout as setTwoLinesTitle plus a thumbnail. A null or empty thumbnail_url
     * hides the thumbnail and loads nothing.
     */
    public void setContact(String title, String subtitle, String thumbnail_url, View.OnClickListener contact_onclicklistener) {
        turnOffTypingDots();
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.VISIBLE);
        TextView title_textview = (TextView)activity.findViewById(R.id.toolbar_title);
        title_textview.setText(title);
        title_textview.setVisibility(View.VISIBLE);
        TextView subtitle_textview = (TextView)activity.findViewById(R.id.toolbar_subtitle);
        subtitle_textview.setText(subtitle);
        subtitle_textview.setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.BOTTOM);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);

        // The listeners and the thumbnail's visibility are set for every contact, so none of an
        // earlier contact's stays.
        ImageView user_thumbnail = (ImageView)activity.findViewById(R.id.toolbar_thumbnail);
        user_thumbnail.setVisibility(thumbnail_url != null && thumbnail_url.length() > 0 ? View.VISIBLE : View.GONE);
        if (contact_onclicklistener != null) {
            user_thumbnail.setOnClickListener(contact_onclicklistener);
            title_textview.setOnClickListener(contact_onclicklistener);
            subtitle_textview.setOnClickListener(contact_onclicklistener);
        }
        else {
            user_thumbnail.setOnClickListener(null);
            title_textview.setOnClickListener(null);
            subtitle_textview.setOnClickListener(null);
        }
        if (thumbnail_url != null && thumbnail_url.length() > 0) {
            // Glide loads the URL asynchronously, crops it to a circle through
            // GlideCircleTransform, and sets it on the thumbnail view.
            Glide.with(activity)
                    .load(thumbnail_url)
                    .transform(new GlideCircleTransform(activity))
                    .into(user_thumbnail);
        }
    }

    /**
     * Single-line contact. The thumbnail is hidden first and shown only for a non-empty URL;
     * unlike the four-argument form, this one leaves the click listeners as they were.
     */
    public void setContact(String title, String thumbnail_url) {
        turnOffTypingDots();
        TextView title_textview = (TextView)activity.findViewById(R.id.toolbar_title);
        title_textview.setText(title);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_subtitle_image).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_thumbnail).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.toolbar_title_layout)).setGravity(Gravity.CENTER_VERTICAL);
        activity.findViewById(R.id.toolbar_subtitle_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.toolbar_two_lines).setVisibility(View.VISIBLE);

        if (thumbnail_url != null && thumbnail_url.length() > 0) {
            ImageView user_thumbnail = (ImageView)activity.findViewById(R.id.toolbar_thumbnail);
            user_thumbnail.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(thumbnail_url)
                    .transform(new GlideCircleTransform(activity))
                    .into(user_thumbnail);
        }
    }

    public void setContactIsTyping (final String originalText) {
        // The dots image and the subtitle both belong to the toolbar, so any later setter, through
        // turnOffTypingDots, hides the dots again.
        ImageView typingImage = (ImageView)activity.findViewById(R.id.toolbar_subtitle_image);
        final TypingDrawable typingDrawable = new TypingDrawable("#FFFFFF");
        final TextView toolbar_subtitle = (TextView)activity.findViewById(R.id.toolbar_subtitle);
        typingImage.setImageDrawable(typingDrawable);
        typingImage.setVisibility(ImageView.VISIBLE);
        typingDrawable.start();
        // The label replaces the subtitle text; originalText is captured so typingEnd can restore
        // it.
        toolbar_subtitle.setText("печатает");

        // A new notice or title replaces the pending end of an earlier one.
        toolbar_subtitle.removeCallbacks(typingEnd);
        // Example: a notice at t=0 and another at t=3000 ms remove the first Runnable, so the
        // subtitle reverts only at t=9050 ms, 6050 ms after the latest notice.
        typingEnd = new Runnable() {
            @Override
            public void run() {
                typingDrawable.stop();
                toolbar_subtitle.setText(originalText);
                // By this point typingEnd is already running, so the removeCallbacks inside
                // turnOffTypingDots has nothing left to cancel; the call just hides the dots
                // image.
                turnOffTypingDots();
            }
        };
        // postDelayed runs typingEnd on the UI thread after 6050 ms unless a setter or a newer
        // notice removes it first.
        toolbar_subtitle.postDelayed(typingEnd, 6050);
    }

    /**
     * Returns without doing anything when activity is null. Otherwise it removes the pending
     * typingEnd from the subtitle view and hides the dots image, but leaves the subtitle text
     * unchanged.
     */
    private void turnOffTypingDots() {
        if (activity != null) {
            activity.findViewById(R.id.toolbar_subtitle).removeCallbacks(typingEnd);
            ImageView typingImage = (ImageView)activity.findViewById(R.id.toolbar_subtitle_image);
            typingImage.setVisibility(ImageView.GONE);
        }
    }
}
