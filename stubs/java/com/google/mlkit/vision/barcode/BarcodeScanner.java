// Stand-in for ML Kit's BarcodeScanner (ML Kit's native code can't run on the JVM): finds codes in an image.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    /** Frees the detector; the stand-in holds nothing to free. */
    default void close() {
    }
}
