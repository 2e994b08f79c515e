// Stand-in for the image library's decode-format enum, under its obfuscated name; no registry
// serves it.
package com.bumptech.glide.load;

public enum a_2 {
	/**
	 * Only this constant exists in this stub, whereas Glide's decode-format enum also offers
	 * PREFER_RGB_565.
	 */
	PREFER_ARGB_8888
}
