/*
 * Reads a build-channel marker from the app's own installed APK by opening it as a zip archive.
 * getChannel scans the entries once and prefers a named marker entry. It then falls back to a text
 * entry, and finally to the archive comment; readText supplies the text entry's contents.
 */
package lib.channel.reader.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the channel a packager wrote into the installed APK without re-signing it.
 */
public class ChannelReader {

    private static final String CHANNEL_ENTRY = "META-INF/channel";

    /**
     * Looks, in this order, for an empty entry "META-INF/channel_&lt;name&gt;" (the name is the
     * channel), an entry "META-INF/channel" holding the channel as text, and the APK's zip comment.
     * Returns null when the APK can't be read or none of them is there.
     */
    public static String getChannel(Context context) {
        String apkPath = context.getApplicationInfo().sourceDir;
        // No readable APK file on disk means no channel.
        if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry textEntry = null;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // The length check skips an entry named just "META-INF/channel_";
                // "META-INF/channel_abc" yields "abc". The first such entry in archive order wins
                // at once, even if a text entry appeared earlier.
                if (name.startsWith(CHANNEL_ENTRY + "_") && name.length() > CHANNEL_ENTRY.length() + 1) {
                    return name.substring(CHANNEL_ENTRY.length() + 1).trim();
                }
                if (name.equals(CHANNEL_ENTRY)) {
                    // Only remembered here, and read after the scan, so a named entry later in the
                    // archive still takes priority.
                    textEntry = entry;
                }
            }
            if (textEntry != null) {
                String text = readText(zip, textEntry);
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
            String comment = zip.getComment();
            // A comment of only whitespace counts as none, so the result is null rather than an
            // empty string.
            return TextUtils.isEmpty(comment) || comment.trim().isEmpty() ? null : comment.trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static String readText(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }
}
