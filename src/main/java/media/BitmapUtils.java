/*
 * Fits bitmaps into a size box and writes them as JPEG. calculateScale gives the factor that
 * scaleBitmap applies, and compress saves the result.
 */
package media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap scaling and JPEG saving.
 */
public class BitmapUtils {
    /** Saves the bitmap as a JPEG of this quality; false when it cannot be written. */
    public static boolean compress(Bitmap bitmap, int quality, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** The scale that fits the bitmap into maxWidth x maxHeight; 1 or more when it fits already. */
    public static float calculateScale(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio keeps the aspect ratio: a 4000x3000 bitmap into 1280x1280 gives
        // min(0.32, 0.4267) = 0.32, so 1280x960.
        return Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean recycleSource) {
        // Each side is rounded and kept at least 1 pixel, because createScaledBitmap rejects a
        // zero size.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can return the same object when the size is unchanged, and recycling
        // it then would also destroy the result.
        if (recycleSource && scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }
}
