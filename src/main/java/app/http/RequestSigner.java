/*
 * Computes an HMAC-SHA256 signature of a text, using a key fixed in the class, and returns it as
 * hex for the backend to check.
 */
package app.http;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a payload so the backend can check it came from the app unchanged.
 */
public class RequestSigner {

    private static final String SIGN_KEY = "YOUR_REQUEST_SIGN_KEY";

    /**
     * HMAC-SHA256 of the UTF-8 text with the app's key, as 64 lower-case hex digits. null signs
     * as the empty string.
     */
    public static String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // null and "" give the same signature, so the two cannot be told apart by their
            // signatures.
            byte[] out = mac.doFinal((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            for (byte b : out) {
                // b & 0xff turns each byte into 0..255, so every byte prints as exactly two
                // digits. For example, 10 becomes "0a" and -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
