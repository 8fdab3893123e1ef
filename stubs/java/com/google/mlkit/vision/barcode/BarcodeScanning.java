// Stand-in for ML Kit's BarcodeScanning (ML Kit's native code can't run on the JVM): its scanner decodes with ZXing.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Decoder;

import java.nio.ByteBuffer;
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

    // A camera held to a QR code reads it: a bare QR code first, then a QR code anywhere in the frame, then the other formats.
    private static Result decodeQrFirst(BinaryBitmap bitmap) {
        Result bare = decodeBareQr(bitmap);
        if (bare != null) {
            return bare;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        for (Reader reader : new Reader[]{new QRCodeReader(), new MultiFormatReader()}) {
            try {
                return reader.decode(bitmap, hints);
            } catch (ReaderException notFound) {
                // the next reader tries
            }
        }
        return null;
    }

    // A bare code fills the frame but its quiet zone, axis-aligned: its modules are sampled at their centres for each
    // QR size that fits, and the size whose format and error correction check out is the code. Scaled images have
    // modules of uneven width, which ZXing's PURE_BARCODE estimate misses now and then.
    private static Result decodeBareQr(BinaryBitmap bitmap) {
        try {
            BitMatrix image = bitmap.getBlackMatrix();
            int[] box = image.getEnclosingRectangle();
            for (int dimension = 21; box != null && dimension <= 177 && dimension <= box[2]; dimension += 4) {
                float moduleWidth = (float) box[2] / dimension;
                float moduleHeight = (float) box[3] / dimension;
                BitMatrix bits = new BitMatrix(dimension);
                for (int y = 0; y < dimension; y++) {
                    for (int x = 0; x < dimension; x++) {
                        if (image.get(box[0] + (int) ((x + 0.5f) * moduleWidth), box[1] + (int) ((y + 0.5f) * moduleHeight))) {
                            bits.set(x, y);
                        }
                    }
                }
                try {
                    DecoderResult result = new Decoder().decode(bits);
                    return new Result(result.getText(), result.getRawBytes(), null, BarcodeFormat.QR_CODE);
                } catch (ReaderException notThisSize) {
                    // the next size tries
                }
            }
        } catch (NotFoundException blank) {
            // nothing black in the frame
        }
        return null;
    }
}
