// Stand-in for the maker's library class EmbeddedImageFileLoader (not available): written from its callers.
package com.lanmetro.glidelib.embedded;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Glide loader: an image file on the device to a stream of its bytes. */
public class EmbeddedImageFileLoader implements ModelLoader<File, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(File model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new Fetcher(model));
    }

    @Override
    public boolean handles(File model) {
        return model.isFile();
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final File file;
        private InputStream stream;

        Fetcher(File file) {
            this.file = file;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                stream = new FileInputStream(file);
                callback.onDataReady(stream);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // Already closed or unreadable; nothing more to release.
                }
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<File, InputStream> {
        @Override
        public ModelLoader<File, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new EmbeddedImageFileLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
