package net.mivorio.dev260045.app790948;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the decode format for loaded images.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps alpha and full colour at 4 bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
