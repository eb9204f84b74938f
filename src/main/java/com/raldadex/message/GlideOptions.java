package com.raldadex.message;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options of the generated API for PEGlide; PEGlide adds no extensions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
