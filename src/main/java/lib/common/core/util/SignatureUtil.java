/*
 * Fingerprints the signing certificate of an installed package. It asks the package manager for
 * the signers, preferring the signing-info query where the platform has it, and hashes the first
 * certificate's bytes with SHA-256. The 32 bytes are then formatted as colon-separated upper-case
 * hex. A package that is not found or has no signers yields an empty string rather than an
 * exception.
 */
package lib.common.core.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.fc.tjlib.base.AppContextHolder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fingerprints of the certificate an installed package is signed with.
 */
public class SignatureUtil {

    /**
     * SHA-256 of the package's (first) signing certificate as upper-case hex pairs joined by
     * colons, "48:04:DB:...". Empty when the package is not installed or has no signature.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(String packageName) {
        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        Signature[] signatures = null;
        try {
            // From Android 9 GET_SIGNING_CERTIFICATES is used, and getApkContentsSigners gives the
            // certificates the APK contents are signed with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo != null) {
                    signatures = signingInfo.getApkContentsSigners();
                }
            }
            // The deprecated GET_SIGNATURES query is used on older releases and also whenever the
            // newer query gave nothing.
            if (signatures == null || signatures.length == 0) {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(digest.length * 3);
            for (byte b : digest) {
                // A colon goes before every byte but the first, so 32 bytes give 32 pairs and 31
                // colons, 95 characters in all.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
