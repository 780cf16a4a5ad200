package utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {

    public static byte[] toBytes(Bitmap bitmap) {
        return ByteUtils.bitmapToBytes(bitmap);
    }

    // a black and white copy: dark below the threshold, white above it and where transparent
    public static Bitmap toMonochrome(Bitmap bitmap, int threshold) {
        // A mutable ARGB_8888 copy; the input bitmap stays as it was.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        threshold(copy, threshold);
        return copy;
    }

    // turns the bitmap itself into pure black and white at mid grey
    public static void processBitmap(Bitmap bitmap) {
        // Changes the bitmap in place, so the bitmap must be mutable.
        threshold(bitmap, 128);
    }

    public static int luminance(int pixel) {
        // The weights sum to 1000, so pure red gives 255 * 299 / 1000 = 76.
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    private static void threshold(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha below 128 counts as white whatever the colour.
            boolean dark = Color.alpha(pixels[i]) >= 128 && luminance(pixels[i]) < threshold;
            pixels[i] = dark ? Color.BLACK : Color.WHITE;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
