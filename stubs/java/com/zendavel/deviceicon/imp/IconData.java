// Stand-in for the maker's library class IconData (not available): written from its callers.
package com.zendavel.deviceicon.imp;

import java.util.Objects;

/** A device icon as SVG text, with the model name and colour style it was made for. */
public class IconData {
    private final String modelName;
    private final String colorStyle;
    private final String svg;

    public IconData(String modelName, String colorStyle, String svg) {
        this.modelName = modelName == null ? "" : modelName;
        this.colorStyle = colorStyle == null ? "" : colorStyle;
        this.svg = svg;
    }

    public String getSvg() {
        return svg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IconData)) {
            return false;
        }
        IconData other = (IconData) o;
        return modelName.equals(other.modelName) && colorStyle.equals(other.colorStyle) && Objects.equals(svg, other.svg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelName, colorStyle, svg);
    }
}
