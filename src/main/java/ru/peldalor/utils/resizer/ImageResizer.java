package ru.peldalor.utils.resizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import ru.peldalor.utils.resizer.operations.ResizeMode;

/**
 * Loads an image file scaled down to fit a box.
 */
public class ImageResizer {

    /**
     * The image, proportions kept, no larger than width x height (turned to the image's own
     * orientation); null when the file is no image.
     */
    public static Bitmap resize(File file, int width, int height, ResizeMode mode) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        if ((bounds.outWidth > bounds.outHeight) != (width > height)) {
            int w = width;
            width = height;
            height = w;
        }
        float scale = Math.min(1f, Math.min((float) width / bounds.outWidth, (float) height / bounds.outHeight));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1f) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bounds.outWidth * scale)), Math.max(1, Math.round(bounds.outHeight * scale)), true);
    }
}
