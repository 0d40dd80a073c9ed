package com.peldadex.developer.app;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888 for full colour and alpha at the cost of more memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
