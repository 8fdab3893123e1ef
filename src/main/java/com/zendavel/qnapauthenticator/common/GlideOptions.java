// GlideOptions, as Glide's annotation processor would generate it.
package com.zendavel.qnapauthenticator.common;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type GlideRequests keeps as its defaults.
 */
public final class GlideOptions extends RequestOptions {
}
