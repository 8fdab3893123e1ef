// Stand-in for the maker's library class IconDataPassThroughLoader (not available): written from its callers.
package com.lanmetro.glidelib.svg;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.UnitModelLoader;
import com.zendavel.deviceicon.imp.IconData;

/** Glide loader that hands an IconData model on as its own data. */
public class IconDataPassThroughLoader {
    public static class Factory implements ModelLoaderFactory<IconData, IconData> {
        @Override
        public ModelLoader<IconData, IconData> build(MultiModelLoaderFactory multiFactory) {
            return UnitModelLoader.getInstance();
        }

        @Override
        public void teardown() {
        }
    }
}
