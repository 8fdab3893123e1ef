// The app's GlideOptions, as Glide's annotation processor would generate it (not committed): written from GlideRequests, its only caller.
package com.zendavel.qnapauthenticator.common;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type GlideRequests keeps as its defaults.
 */
public final class GlideOptions extends RequestOptions {
}
