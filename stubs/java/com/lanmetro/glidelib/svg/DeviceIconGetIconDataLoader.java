// Stand-in for the maker's library class DeviceIconGetIconDataLoader (not available): written from its callers.
package com.lanmetro.glidelib.svg;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IconData;

/** Glide loader: device model name to its IconData from QnapDeviceIcon. */
public class DeviceIconGetIconDataLoader implements ModelLoader<DeviceIconModelNameWrapper, IconData> {

    @Override
    public LoadData<IconData> buildLoadData(DeviceIconModelNameWrapper model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new Fetcher(model));
    }

    @Override
    public boolean handles(DeviceIconModelNameWrapper model) {
        return true;
    }

    private static class Fetcher implements DataFetcher<IconData> {
        private final DeviceIconModelNameWrapper model;

        Fetcher(DeviceIconModelNameWrapper model) {
            this.model = model;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super IconData> callback) {
            try {
                callback.onDataReady(QnapDeviceIcon.getIconData(model.getModelName(), model.getColorStyle()));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<IconData> getDataClass() {
            return IconData.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<DeviceIconModelNameWrapper, IconData> {
        @Override
        public ModelLoader<DeviceIconModelNameWrapper, IconData> build(MultiModelLoaderFactory multiFactory) {
            return new DeviceIconGetIconDataLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
