/*
 * Small I/O helpers: closing a stream while ignoring failure, and hex MD5 digests of a string or
 * of raw bytes, the byte form being package-private.
 */
package com.es.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IOUtils {
    /**
     * Null-safe; a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        // A null closeable is a no-op, so callers can close in finally without checking whether it
        // was opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The MD5 digest of the UTF-8 bytes of s as 32 lowercase hex digits.
     */
    public static String md5(String s) {
        // A null string throws NullPointerException here.
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Each byte gives two hex digits, high nibble first; masking with 0xf undoes sign
                // extension, so byte -1 (0xff) gives "ff" and the result is always 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
