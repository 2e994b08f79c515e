// Stand-in for the image library's module interface, under its obfuscated name; no registry serves
// it. The library calls a(builder) on each module that the manifest names.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
