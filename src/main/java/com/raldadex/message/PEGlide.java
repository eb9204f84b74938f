/*
 * App Glide module from which the GlideApp entry point is generated.
 */
package com.raldadex.message;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class PEGlide extends AppGlideModule {
}
