/*
 * Connects Glide to the app module PEGlide: Glide creates this class, and it passes options,
 * component registration and the manifest-parsing choice straight to the one PEGlide instance it
 * holds. It also makes every request manager a GlideRequests, so results of Glide.with can be cast
 * to that type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.raldadex.message.GlideRequests;
import com.raldadex.message.PEGlide;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would make for PEGlide: Glide looks this class up by name,
 * takes its options from PEGlide and builds every RequestManager as GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final PEGlide appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new PEGlide();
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

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means Glide skips none of the library modules it finds.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference serves as the factory, so each RequestManager Glide builds is
        // a GlideRequests, which is what GlideApp.with casts to.
        return GlideRequests::new;
    }
}
