// Stand-in for the image library's builder, under the obfuscated name GlideConfiguration uses; no
// registry serves it. Only the decode-format field that the module sets is kept.
package com.bumptech.glide;

public class f_2 {
	public com.bumptech.glide.load.a_2 g;
}
