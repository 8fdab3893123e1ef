// Stand-in for the maker's library class IconDataResourceDecoder (not available): written from its callers.
package com.lanmetro.glidelib.svg;

import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.zendavel.deviceicon.imp.IconData;

import java.io.IOException;

/** Glide decoder: an IconData's SVG drawn into a bitmap of the target size. */
public class IconDataResourceDecoder implements ResourceDecoder<IconData, BitmapDrawable> {
    @Override
    public boolean handles(IconData source, Options options) {
        return source.getSvg() != null;
    }

    @Override
    public Resource<BitmapDrawable> decode(IconData source, int width, int height, Options options) throws IOException {
        try {
            SVG svg = SVG.getFromString(source.getSvg());
            return new SimpleResource<>(SvgToBitmapDrawableDecoder.render(svg, width, height));
        } catch (SVGParseException e) {
            throw new IOException("Cannot read the icon's SVG", e);
        }
    }
}
