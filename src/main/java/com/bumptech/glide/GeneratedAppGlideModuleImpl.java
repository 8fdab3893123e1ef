// The module class Glide's annotation processor would generate for QNAPGlideModule, to Glide 4.16's contract.
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zendavel.qnapauthenticator.common.QNAPGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Glide looks this class up by name and builds it with the application context; it forwards to
 * QNAPGlideModule and makes Glide hand out GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final QNAPGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new QNAPGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
