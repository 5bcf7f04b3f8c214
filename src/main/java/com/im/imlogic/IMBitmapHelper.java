/*
 * Decoding reads the bounds first, picks a power-of-two sample size, decodes, then scales exactly
 * to the target. zoomAndClipImageFile chains that with saveBitmap and shifts save errors by -10,
 * so a decode failure (-1) is told apart from a save failure (-11 to -14).
 */
package com.im.imlogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Decodes an image file scaled down to fit a box, and writes bitmaps to files.
 */
public class IMBitmapHelper {

    /**
     * Decodes the file scaled down (aspect kept) to fit maxWidth x maxHeight; a smaller image keeps
     * its size. Null when the file can't be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
        if (path == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads only the dimensions into outWidth and outHeight; no pixels are allocated.
            BitmapFactory.decodeFile(path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // A file that is not a decodable image leaves the dimensions at zero or below.
            if (width <= 0 || height <= 0) {
                return null;
            }
            // A 4000x3000 image in a 1000x1000 box gives scale min(1, 0.25, 0.333) = 0.25, so the
            // target is 1000x750.
            double scale = Math.min(1.0, Math.min((double) maxWidth / width, (double) maxHeight / height));
            // Each side keeps at least one pixel, even for extreme aspect ratios.
            int dstWidth = Math.max(1, (int) Math.round(width * scale));
            int dstHeight = Math.max(1, (int) Math.round(height * scale));
            // Power-of-two subsampling first, so the full image is never held in memory.
            options.inSampleSize = 1;
            // Doubles while halving again still meets the target. For 4000x3000 to 1000x750: 2
            // (2000x1500) passes, 4 (1000x750) passes, 8 (500) fails, so the sample size is 4.
            while (width / (options.inSampleSize * 2) >= dstWidth && height / (options.inSampleSize * 2) >= dstHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(path, options);
            if (bmp == null) {
                return null;
            }
            // When subsampling already hit the exact size, no second bitmap is made.
            if (bmp.getWidth() == dstWidth && bmp.getHeight() == dstHeight) {
                return bmp;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
            // createScaledBitmap can return the same object, which must not be recycled.
            if (scaled != bmp) {
                bmp.recycle();
            }
            return scaled;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * 0 when written, negative otherwise.
     */
    public static int saveBitmap(Bitmap bmp, String path, Bitmap.CompressFormat format, int quality) {
        if (bmp == null || path == null || path.isEmpty()) {
            return -1;
        }
        FileOutputStream out = null;
        // Stays -2 if opening the file or compressing throws.
        int result = -2;
        try {
            out = new FileOutputStream(path);
            result = bmp.compress(format, quality, out) ? 0 : -3;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
            // A close failure replaces the result with -4, even after a successful compress.
            result = -4;
        }
        return result;
    }

    /**
     * Writes src scaled down to fit maxWidth x maxHeight (aspect kept) to dst as JPEG at the given
     * quality. 0 on success, negative otherwise.
     */
    public static int zoomAndClipImageFile(String src, String dst, int maxWidth, int maxHeight, int quality) {
        Bitmap bmp = decodeScaledBitmap(src, maxWidth, maxHeight);
        if (bmp == null) {
            return -1;
        }
        int result = saveBitmap(bmp, dst, Bitmap.CompressFormat.JPEG, quality);
        // The decoded bitmap is recycled here because the caller only receives a status code.
        bmp.recycle();
        return result == 0 ? 0 : result - 10;
    }
}
