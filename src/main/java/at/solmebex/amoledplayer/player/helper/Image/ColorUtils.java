package at.solmebex.amoledplayer.player.helper.Image;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;

/**
 * Colour helpers for covers: the colour a cover shows most and whether a colour is dark.
 */
public class ColorUtils {
    /**
     * Side of the square the bitmap is scaled down to before counting.
     */
    private static final int SAMPLE_SIZE = 24;

    /**
     * The most common colour of the bitmap, scaled down and with each channel cut to its top 3
     * bits, so near shades count as one; the result is the average of that group's pixels.
     * Transparent pixels are skipped; a null or empty bitmap gives black.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return Color.BLACK;

        // filter=false takes the nearest pixel, so each sample keeps a colour that is really in
        // the cover rather than a blend.
        Bitmap sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, false);
        int[] pixels = new int[SAMPLE_SIZE * SAMPLE_SIZE];
        sample.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        // createScaledBitmap can return the source itself when it is already 24x24; recycling that
        // would destroy the caller's bitmap.
        if (sample != bitmap)
            sample.recycle();

        // Per group: count, then the sums of red, green and blue.
        HashMap<Integer, int[]> groups = new HashMap<>();
        int[] best = null;
        for (int pixel : pixels) {
            // Pixels below half opacity (alpha under 128) are not counted.
            if (Color.alpha(pixel) < 128)
                continue;
            // Keeps the top 3 bits of red, green and blue and drops alpha: 0xFF3A7BC4 gives
            // 0x2060C0.
            int key = (pixel & 0xE0E0E0);
            int[] group = groups.get(key);
            if (group == null) {
                group = new int[4];
                groups.put(key, group);
            }
            group[0]++;
            group[1] += Color.red(pixel);
            group[2] += Color.green(pixel);
            group[3] += Color.blue(pixel);
            // On a tie the group that led first stays in front, because only a strictly larger
            // count takes over.
            if (best == null || group[0] > best[0])
                best = group;
        }
        if (best == null)
            return Color.BLACK;
        // Averages the group's full channel values, so each channel stays within 0..255.
        return Color.rgb(best[1] / best[0], best[2] / best[0], best[3] / best[0]);
    }

    /**
     * True when the colour's luminance is below half, so white text reads better on it.
     */
    public static boolean isColorDark(int color) {
        // Pure red gives 0.299 and counts as dark; white gives 1.0.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }
}
