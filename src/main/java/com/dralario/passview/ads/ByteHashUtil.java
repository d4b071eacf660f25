/*
 * Hashes a byte array with MessageDigest and formats each of the 16 digest bytes as two lower-case
 * hex digits, so the result is always 32 characters.
 */
package com.dralario.passview.ads;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex, e.g. of an app's signing certificate.
 */
public class ByteHashUtil {

    public static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x pads and treats the byte as unsigned, e.g. byte 0x0a gives "0a" and byte -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides MD5
            throw new IllegalStateException(e);
        }
    }
}
