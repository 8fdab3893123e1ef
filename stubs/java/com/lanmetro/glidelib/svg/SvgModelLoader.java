// Stand-in for the maker's library class SvgModelLoader (not available): written from its callers.
package com.lanmetro.glidelib.svg;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.UnitModelLoader;
import com.caverock.androidsvg.SVG;

/** Glide loader that hands an SVG model on as its own data. */
public class SvgModelLoader {
    public static class Factory implements ModelLoaderFactory<SVG, SVG> {
        @Override
        public ModelLoader<SVG, SVG> build(MultiModelLoaderFactory multiFactory) {
            return UnitModelLoader.getInstance();
        }

        @Override
        public void teardown() {
        }
    }
}
