/*
 * A Glide module that leaves the builder options at their defaults and registers
 * GlideHeaderLoaderFactory as the loader that turns String models into InputStreams.
 */
package ru.galbeto.messages.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import ru.galbeto.messages.network.GlideHeaderLoaderFactory;

// Регистрируем в Glide собственный загрузчик для строковых адресов изображений
public class MyGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide) {

        glide.register(String.class, InputStream.class, new GlideHeaderLoaderFactory());
    }
}
