package utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;

public class ByteUtils {

    public static byte[] concat(byte[] first, byte[] second) {
        // Neither array may be null.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static int indexOf(byte[] data, byte value) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(byte[] data, byte[] part) {
        // An empty part matches at index 0, so the result is true.
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    // ESC/POS raster image (GS v 0): one bit a dot, a dot black where the pixel is opaque and dark
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // For example, 100 dots wide gives 13 row bytes, with the last four bits as padding.
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] raster = new byte[8 + rowBytes * height];
        // Sizes go low byte first, so values above 65535 wrap.
        byte[] header = {29, 118, 48, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, raster, 0, 8);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // The same cut at 128 as BitmapUtils.threshold.
                if (Color.alpha(pixel) >= 128 && BitmapUtils.luminance(pixel) < 128) {
                    // The leftmost dot is the high bit, so x = 9 sets 0x40 in byte 1.
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }

    public static String bytesToString(String encoding, byte[] data) {
        // An unknown charset name throws.
        return new String(data, Charset.forName(encoding));
    }
}
