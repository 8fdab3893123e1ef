// Stand-in for ML Kit's Barcode (ML Kit's native code can't run on the JVM): one code found by the ZXing-backed scanner stand-in.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String mRawValue;

    public Barcode(String rawValue) {
        mRawValue = rawValue;
    }

    public String getRawValue() {
        return mRawValue;
    }
}
