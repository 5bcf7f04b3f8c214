/*
 * Thin helpers over IMBitmapHelper and BitmapFactory for media images: scaled decoding, saving in
 * a format chosen by file name, and a size probe that reads only the header.
 */
package com.im.imlogic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.im.imlogic.IMBitmapHelper;
import com.im.imlogic.IMSize;

/**
 * Image files of media messages: scaled decode, save, and size.
 */
public class LVIMMediaFileUtils {
    private static final int IM_JPEG_QUALITY = 90;

    /**
     * The image with its longer side at most maxSide (aspect kept; a smaller image keeps its size).
     * Null when the file can't be decoded.
     */
    public static Bitmap scaleImage(String path, int maxSide) {
        return IMBitmapHelper.decodeScaledBitmap(path, maxSide, maxSide);
    }

    /**
     * PNG for a name ending in .png, otherwise JPEG. True when written.
     */
    public static boolean saveImageFromName(String path, Bitmap bmp) {
        // The check ignores case, so "A.PNG" saves as PNG. A null path picks JPEG and is passed on
        // to saveBitmap.
        boolean png = path != null && path.toLowerCase().endsWith(".png");
        // Quality 90 applies to JPEG; PNG compression ignores it.
        return IMBitmapHelper.saveBitmap(bmp, path, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, IM_JPEG_QUALITY) == 0;
    }

    /**
     * Read from the file's header only. Null when it can't be decoded.
     */
    public static IMSize getImageSize(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without building the pixels.
        // decodeFile then returns null, so the size is taken from options.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            return null;
        }
        // An unreadable or non-image file leaves the sizes at -1, which is answered as null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new IMSize(options.outWidth, options.outHeight);
    }
}
