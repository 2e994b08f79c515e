/*
 * Implements callback a by setting the passed builder's field g to PREFER_ARGB_8888.
 */
package com.meldelia.am;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(f_2 builder) {
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
