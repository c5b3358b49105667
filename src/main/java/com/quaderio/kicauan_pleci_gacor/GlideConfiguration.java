package com.quaderio.kicauan_pleci_gacor;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {

        // ARGB_8888 uses 4 bytes per pixel, twice the memory of RGB_565, in exchange for full
        // colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
