// Stand-in for the maker's library class SvgToBitmapDrawableDecoder (not available): written from its callers.
package com.lanmetro.glidelib.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;

/**
 * Glide decoder: an SVG document drawn into a bitmap of the target size (the document's own size,
 * or 96 px, when the target gives none).
 */
public class SvgToBitmapDrawableDecoder implements ResourceDecoder<SVG, BitmapDrawable> {
    private static final int DEFAULT_SIZE = 96;

    @Override
    public boolean handles(SVG source, Options options) {
        return true;
    }

    @Override
    public Resource<BitmapDrawable> decode(SVG source, int width, int height, Options options) {
        return new SimpleResource<>(render(source, width, height));
    }

    static BitmapDrawable render(SVG svg, int width, int height) {
        int w = width > 0 ? width : Math.round(svg.getDocumentWidth());
        int h = height > 0 ? height : Math.round(svg.getDocumentHeight());
        if (w <= 0) {
            w = DEFAULT_SIZE;
        }
        if (h <= 0) {
            h = DEFAULT_SIZE;
        }
        if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, w, h));
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }
}
