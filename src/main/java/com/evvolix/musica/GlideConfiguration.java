package com.evvolix.musica;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Provides a common configuration for Glide instances we create.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 costs four bytes per pixel but keeps full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
