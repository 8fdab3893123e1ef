// Stand-in for the maker's library class QCP_DefineValue (not available): written from its callers.
package com.lanmetro.customerportallibrary.support;

public class QCP_DefineValue {
    /** Looks of the support page. */
    public enum SupportStyle {
        STYLE_2
    }
}
