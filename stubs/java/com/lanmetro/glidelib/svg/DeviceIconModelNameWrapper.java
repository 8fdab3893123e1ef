// Stand-in for the maker's library class DeviceIconModelNameWrapper (not available): written from its callers.
package com.lanmetro.glidelib.svg;

import java.util.Objects;

/** Glide model for a device icon: the NAS model name and the colour style ("light" or "dark"). */
public class DeviceIconModelNameWrapper {
    private final String modelName;
    private final String colorStyle;

    public DeviceIconModelNameWrapper(String modelName, String colorStyle) {
        this.modelName = modelName == null ? "" : modelName;
        this.colorStyle = colorStyle == null ? "" : colorStyle;
    }

    public String getModelName() {
        return modelName;
    }

    public String getColorStyle() {
        return colorStyle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceIconModelNameWrapper)) {
            return false;
        }
        DeviceIconModelNameWrapper other = (DeviceIconModelNameWrapper) o;
        return modelName.equals(other.modelName) && colorStyle.equals(other.colorStyle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelName, colorStyle);
    }

    @Override
    public String toString() {
        return "DeviceIcon(" + modelName + ", " + colorStyle + ")";
    }
}
