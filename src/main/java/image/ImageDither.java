package image;

import android.graphics.Bitmap;
import android.graphics.Color;

import utils.BitmapUtils;

public class ImageDither {

    // Floyd-Steinberg dithering of the bitmap's greys, at most width dots wide, to an ESC/POS raster
    public static byte[] dither(Bitmap bitmap, int width, int threshold) {
        if (bitmap.getWidth() > width) {
            // The height keeps the aspect ratio by integer division, so 800 x 40 becomes 576 x 28.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] grey = new int[w * h];
        for (int i = 0; i < grey.length; i++) {
            int p = pixels[i];
            // Mostly transparent pixels count as white paper.
            grey[i] = Color.alpha(p) < 128 ? 255 : BitmapUtils.luminance(p);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A value below the threshold becomes black and the rest becomes white, and the
                // difference spreads on. For example, grey 100 gives error 100, so the right
                // neighbour gains 100 * 7 / 16 = 43.
                int i = y * w + x, value = grey[i] < threshold ? 0 : 255, error = grey[i] - value;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                if (x + 1 < w) grey[i + 1] += error * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) grey[i + w - 1] += error * 3 / 16;
                    grey[i + w] += error * 5 / 16;
                    if (x + 1 < w) grey[i + w + 1] += error / 16;
                }
            }
        }
        Bitmap dithered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        dithered.setPixels(pixels, 0, w, 0, 0, w, h);
        // The pixels are already pure black or white, so the cut at 128 in toBytes changes
        // nothing.
        return BitmapUtils.toBytes(dithered);
    }
}
