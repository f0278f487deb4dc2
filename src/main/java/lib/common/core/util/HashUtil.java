/*
 * Hashes text with MD5: digest encodes it as UTF-8 and writes the 16 digest bytes as hex, and hash
 * only forwards to digest.
 */
package lib.common.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 fingerprints of text.
 */
public class HashUtil {

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits; the same as digest.
     */
    public static String hash(String s) {
        return digest(s);
    }

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits. null is taken as the empty string.
     */
    public static String digest(String s) {
        try {
            byte[] out = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            for (byte b : out) {
                // The 0xff mask passes the byte as an unsigned value from 0 to 255, so byte -1
                // prints as "ff"; %02x pads 10 to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
