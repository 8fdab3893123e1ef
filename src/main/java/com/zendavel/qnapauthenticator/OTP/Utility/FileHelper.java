/*
 * Reads whole files into memory and replaces files by writing new bytes to a sibling .tmp file,
 * then renaming it over the target. OTPDatabaseHelper uses both methods for its database files.
 */
package com.zendavel.qnapauthenticator.OTP.Utility;

import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

class FileHelper {
    static byte[] readFileToBytes(final File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // The loop copies 1024-byte chunks until read returns -1, so a file of any length is
            // collected, and an empty file gives a zero-length array. The finally block closes the
            // stream even when a read throws.
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    static void writeBytesToFile(final File finalFile, final byte[] data) throws IOException {
        // The temp path is the target's absolute path plus ".tmp", so a/db is staged as a/db.tmp.
        final File tempFile = new File(finalFile.getAbsolutePath() + ".tmp");

        try (final OutputStream os = Files.newOutputStream(tempFile.toPath())) {
            os.write(data);

            // Delete the old file if it exists before renaming the temp file.
            if (finalFile.exists() && !finalFile.delete()) {
                // A failed delete is only logged. The rename below then decides the outcome and
                // throws IOException if the temp file cannot be moved onto the target.
                DebugLog.log("Failed to delete existing file: " + finalFile.getAbsolutePath());
            }

            if (!tempFile.renameTo(finalFile)) {
                throw new IOException("Failed to move temporary OTP file to final destination: " + finalFile.getAbsolutePath());
            }
        }
    }
}
