package ru.galbeto.messages.network;

import android.content.Context;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import ru.galbeto.messages.app.AppController;

public class GlideHeaderLoader extends BaseGlideUrlLoader<String> {

    GlideHeaderLoader(Context context) {
        super(context);
    }

    @Override
    protected String getUrl(String model, int width, int height) {
        return model;
    }

    @Override
    protected Headers getHeaders(String model, int width, int height) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();

        builder.addHeader("X-EMAIL", AppController.getEmail()).addHeader("X-PASSWORD", AppController.getPassword());

        return builder.build();
    }
}
