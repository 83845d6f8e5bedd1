/*
 * Hashes a file's content with MD5 by streaming it through MessageDigest, logging and returning
 * null when reading or hashing fails.
 */
package com.yy.base.utils;

import com.yy.base.logger.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {
    private static final String TAG = "MD5Utils";

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when the file cannot be read.
     */
    public static String fileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 8 KB chunks, so a large file is never held in memory at once.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Feeds only the n bytes just read; the final chunk is usually shorter than the
                // buffer.
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits, so 0x0a gives "0a" and the 16 digest bytes
                // give 32 characters; a negative byte such as -1 prints as "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            MLog.error(TAG, "fileMd5", e);
            return null;
        }
    }
}
