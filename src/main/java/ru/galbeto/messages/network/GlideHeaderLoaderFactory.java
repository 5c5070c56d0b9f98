/*
 * Lets Glide load string models through GlideHeaderLoader: each build call returns a new loader
 * for the given context, and teardown has nothing to release because the factory keeps no state.
 */
package ru.galbeto.messages.network;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class GlideHeaderLoaderFactory implements ModelLoaderFactory<String, InputStream> {
    @Override
    public StreamModelLoader<String> build(Context context, GenericLoaderFactory factories) {
        return new GlideHeaderLoader(context);
    }

    @Override
    public void teardown() {

    }
}
