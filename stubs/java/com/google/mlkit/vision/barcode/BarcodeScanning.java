// Stand-in for ML Kit's BarcodeScanning (ML Kit's native code can't run on the JVM): its scanner decodes with ZXing.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return BarcodeScanning::scan;
    }

    // Decodes at once and gives a finished task: at most one code per image, an empty list when none is found.
    private static Task<List<Barcode>> scan(InputImage image) {
        try {
            Image frame = image.getMediaImage();
            int width = frame.getWidth();
            int height = frame.getHeight();
            Image.Plane lumaPlane = frame.getPlanes()[0];
            ByteBuffer buffer = lumaPlane.getBuffer();
            byte[] luma = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    luma[row * width + col] = buffer.get(row * lumaPlane.getRowStride() + col * lumaPlane.getPixelStride());
                }
            }
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)));
            Result result = decodeQrFirst(bitmap);
            return Tasks.forResult(result == null ? Collections.emptyList()
                    : Collections.singletonList(new Barcode(result.getText())));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    // A camera held to a QR code reads it: QR as a bare code, then QR anywhere in the frame, then the other formats.
    private static Result decodeQrFirst(BinaryBitmap bitmap) {
        Map<DecodeHintType, Object> pure = new EnumMap<>(DecodeHintType.class);
        pure.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        Map<DecodeHintType, Object> harder = new EnumMap<>(DecodeHintType.class);
        harder.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Reader[] readers = {new QRCodeReader(), new QRCodeReader(), new MultiFormatReader()};
        List<Map<DecodeHintType, Object>> hints = Arrays.asList(pure, harder, harder);
        for (int i = 0; i < readers.length; i++) {
            try {
                return readers[i].decode(bitmap, hints.get(i));
            } catch (ReaderException notFound) {
                // the next reader tries
            }
        }
        return null;
    }
}
