/*
 * Loads images from content URIs or Base64 text, shrinks them by width, and writes them out as
 * compressed files. compressAndSaveJpeg lowers JPEG quality toward a size in kilobytes and stores
 * the file under the app's external files directory, while saveBitmap writes to a caller's path.
 * Failures are printed and reported as null, or as "" for path lookups.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.fc.tjlib.base.AppContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Decodes twice: the first pass only reads the bounds into outWidth, and the stream is
     * reopened because that pass consumed it.
     */
    public static Bitmap decodeSampledBitmap(Uri selectedImage, int maxWidth) {

        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            ContentResolver cr = AppContextHolder.getContext().getContentResolver();
            InputStream in = cr.openInputStream(selectedImage);

            bm = BitmapFactory.decodeStream(in, null, options);
            int width = options.outWidth;
            // only downsample when a positive maximum width is given
            if (width > maxWidth && maxWidth > 0) {
                // The integer ratio is rounded down by the decoder to a power of two: 3000 pixels
                // wide with maxWidth 1000 gives 3, decoded as 2, so about 1500 wide.
                options.inSampleSize = width / maxWidth;
            }
            options.inJustDecodeBounds = false;
            // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            in.close();

            in = cr.openInputStream(selectedImage);

            bm = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Reads the MediaStore DATA column of the first row; no row gives "", and a null cursor makes
     * close throw, which the catch also turns into "".
     */
    public static String getFilePathFromUri(Context context, Uri uri)
    {
        String path = "";
        try {
            String dataColumn = MediaStore.Images.Media.DATA;
            Cursor cursor = context.getContentResolver().query(uri, new String[]{dataColumn}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(dataColumn));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Builds FCDownload/image/<photoId> under the app's external files directory, creating folders
     * when absent; PNG gets .png and every other format .jpeg, so photoId 42 with JPEG ends in
     * image/42.jpeg.
     */
    private static String buildImagePath(String photoId, Bitmap.CompressFormat format) {
        File dir = new File(AppContextHolder.getContext().getExternalFilesDir("FCDownload").getAbsolutePath() + File.separator + "image");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String extension = format == CompressFormat.PNG ? ".png" : ".jpeg";
        return dir.getAbsolutePath() + "/" + photoId + extension;
    }

    /**
     * Only shrinks: height keeps the aspect ratio through long integer math, so 2000 by 1500 with
     * maxWidth 1000 gives 750 and a 0.5 scale on both axes; a bitmap no wider than maxWidth comes
     * back as the same object.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, long maxWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        long scaledWidth = maxWidth;
        long scaledHeight = height * scaledWidth / width;

        // TO CHANGE THE IMAGE SIZE
        if (width > scaledWidth) {
            float scaleWidth = (float) scaledWidth / width;
            float scaleHeight = (float) scaledHeight / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            System.out.println("in getresizebitmap" + bitmap.toString());
        }
        return bitmap;
    }

    public static String compressAndSaveJpeg(String photoId, Bitmap bitmap, int maxSize) {
        String path = buildImagePath(photoId, CompressFormat.JPEG);


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.JPEG, 100, bao);
            int quality = 100;
            // lower the quality in steps of 5 until the size fits or quality drops below 50
            while (true) {
                // maxSize is in kilobytes, compared with the integer-divided byte count. At
                // quality 50 the check passes one last time and compresses at 45, so 45 is the
                // lowest quality used.
                if (bao.toByteArray().length / 1024 > maxSize && quality >= 50) {
                    bao.reset();
                    quality -= 5;
                    bitmap.compress(CompressFormat.JPEG, quality, bao);
                } else {
                    break;
                }
            }

            fos.write(bao.toByteArray());

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap at quality 100 in the given format and returns path, or null if opening or
     * writing fails.
     */
    public static String saveBitmap(String path, Bitmap bitmap, CompressFormat format) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(format, 100, bao);
            fos.write(bao.toByteArray());

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap decodeBase64(String imageStr)
    {
        Bitmap bmp = null;
        try {
            // Invalid Base64 throws and is caught; bytes that are not an image give a null bitmap.
            byte[] decodedBytes = Base64.decode(imageStr, Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }
}
