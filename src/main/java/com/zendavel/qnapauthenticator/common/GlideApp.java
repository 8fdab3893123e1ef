// GlideApp, as Glide's annotation processor would generate it for QNAPGlideModule.
package com.zendavel.qnapauthenticator.common;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the generated API: requests made through it are GlideRequests, because
 * GeneratedRequestManagerFactory builds the request managers.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
