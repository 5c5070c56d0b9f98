/*
 * Gallery screen that inflates fragment_gallery and turns on the shared GalleryBar, which
 * MyFragmentCommon shows on resume and stops on pause. It keeps a ticks count that starts at 0 and
 * survives recreation through the saved state bundle.
 */
package ru.galbeto.messages.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import ru.galbeto.messages.R;

public class GalleryFragment extends MyFragmentCommon {
    private final String KEY_TICKS = "TICKS";
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private TextView counter;
    private Integer ticks;
    private Boolean stopPolling = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh fragment starts at 0; a recreated one takes the saved value, and getInt gives 0
        // if the key is missing.
        if (savedInstanceState == null) ticks = 0;
        else ticks = savedInstanceState.getInt(KEY_TICKS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (ticks != null) outState.putInt(KEY_TICKS, ticks);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(false);
        // Set after super.onCreateView has created the GalleryBar, so the superclass onResume can
        // show it.
        setHasGalleryBar(true);

        View v = inflater.inflate(R.layout.fragment_gallery, container, false);

        return v;
    }

    /**
     * Both lifecycle overrides only delegate; the gallery bar is stopped and shown in
     * MyFragmentCommon.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
