/*
 * Supplies Glide with request data for string models: the model string is used as the URL as it
 * is, and credential headers from AppController are attached only when the URL's authority matches
 * one of the listed picture servers. GlideHeaderLoaderFactory creates an instance on each build
 * call, and Glide calls getUrl and getHeaders for every load, so the header decision is made per
 * image.
 */
package ru.galbeto.messages.network;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import ru.galbeto.messages.BuildConfig;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;

public class GlideHeaderLoader extends BaseGlideUrlLoader<String> {

    // the picture servers that the app itself names (BuildConfig and the models' picture links)
    private static final String[] OWN_PICTURE_SERVERS = {BuildConfig.PICS_SERVER, "http://dating.example",
            "http://dating-site.example", "http://photos.example", "http://media.example"};

    GlideHeaderLoader(Context context) {
        super(context);
    }

    /**
     * The model already is the full URL, so width and height are not used to pick a size variant.
     */
    @Override
    protected String getUrl(String model, int width, int height) {
        return model;
    }

    @Override
    protected Headers getHeaders(String model, int width, int height) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();

        // The user's credentials go only to the app's own picture servers, never to another host
        // that a picture's link names
        String authority = Uri.parse(model).getAuthority();
        for (String server : OWN_PICTURE_SERVERS) {
            if (Uri.parse(HTTP.serverUrl(server)).getAuthority().equals(authority)) {
                builder.addHeader("X-EMAIL", AppController.getEmail()).addHeader("X-PASSWORD", AppController.getPassword());
                // Stops at the first match so the two headers are added only once.
                break;
            }
        }

        return builder.build();
    }
}
