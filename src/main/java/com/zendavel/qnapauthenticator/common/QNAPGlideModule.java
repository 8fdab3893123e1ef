/*
 * Configures Glide for this app with extra decoding paths. SVG streams and device-icon models
 * become BitmapDrawables, and Files become InputStreams through the embedded-image loader.
 * IconData has two sources: it passes through unchanged, or it is built from a
 * DeviceIconModelNameWrapper.
 */
package com.zendavel.qnapauthenticator.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;
import com.zendavel.deviceicon.imp.IconData;
import com.lanmetro.glidelib.embedded.EmbeddedImageFileLoader;
import com.lanmetro.glidelib.svg.DeviceIconGetIconDataLoader;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;
import com.lanmetro.glidelib.svg.IconDataPassThroughLoader;
import com.lanmetro.glidelib.svg.IconDataResourceDecoder;
import com.lanmetro.glidelib.svg.SvgDecoder;
import com.lanmetro.glidelib.svg.SvgModelLoader;
import com.lanmetro.glidelib.svg.SvgToBitmapDrawableDecoder;

import java.io.File;
import java.io.InputStream;

@GlideModule
public class QNAPGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled(){
        // With this off, Glide does not read GlideModule entries from the manifest and relies on
        // the annotated module alone.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry){
        // append gives each entry lower priority than loaders already registered for the same
        // types. An SVG request goes InputStream to SVG through SvgDecoder, then SVG to
        // BitmapDrawable.
        registry.append(InputStream.class, SVG.class, new SvgDecoder())
                .append(IconData.class, IconData.class, new IconDataPassThroughLoader.Factory())
                .append(DeviceIconModelNameWrapper.class, IconData.class, new DeviceIconGetIconDataLoader.Factory())
                .append(IconData.class, BitmapDrawable.class, new IconDataResourceDecoder())
                .append(SVG.class, SVG.class, new SvgModelLoader.Factory())
                .append(SVG.class, BitmapDrawable.class, new SvgToBitmapDrawableDecoder())
                .append(File.class, InputStream.class, new EmbeddedImageFileLoader.Factory());
    }
}
