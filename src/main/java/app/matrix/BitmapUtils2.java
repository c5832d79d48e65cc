package app.matrix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmaps to matrix frames: a frame is 625 brightness values (25 x 25, row by row), 0 off and
 * 2040 (0x7F8) full.
 */
public final class BitmapUtils2 {
    public static final int SIZE = 25;
    public static final int MAX_BRIGHTNESS = 0x7F8;

    private BitmapUtils2() {
    }

    /** The drawable at its own size (25 x 25 when it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap placed with its top left at (x, y), turned by rotation degrees about its centre:
     * each lit pixel's value is its luminance scaled by its own alpha, the layer alpha (0..255) and
     * brightness (0..100). antiAlias samples 2 x 2 points per pixel; invert swaps lit and unlit.
     */
    public static int[] bitmapToMatrixBuffer(Bitmap bitmap, int brightness, int rotation, int alpha, int x, int y, boolean antiAlias, boolean invert) {
        int[] buffer = new int[SIZE * SIZE];
        if (bitmap == null) {
            return buffer;
        }
        double angle = Math.toRadians(-rotation);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double centerX = bitmap.getWidth() / 2.0;
        double centerY = bitmap.getHeight() / 2.0;
        int samples = antiAlias ? 2 : 1;
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                double sum = 0;
                for (int sy = 0; sy < samples; sy++) {
                    for (int sx = 0; sx < samples; sx++) {
                        // The matrix point in bitmap coordinates, turned back about the bitmap's centre.
                        double px = col - x + (sx + 0.5) / samples - centerX;
                        double py = row - y + (sy + 0.5) / samples - centerY;
                        int bx = (int) Math.floor(px * cos - py * sin + centerX);
                        int by = (int) Math.floor(px * sin + py * cos + centerY);
                        if (bx >= 0 && by >= 0 && bx < bitmap.getWidth() && by < bitmap.getHeight()) {
                            sum += level(bitmap.getPixel(bx, by));
                        }
                    }
                }
                double value = sum / (samples * samples) * alpha / 255.0 * brightness / 100.0;
                if (invert) {
                    value = 1.0 - value;
                }
                buffer[row * SIZE + col] = (int) Math.round(value * MAX_BRIGHTNESS);
            }
        }
        return buffer;
    }

    /** The bitmap at (x, y), unturned, at full brightness and the given alpha. */
    public static int[] toMatrixBuffer(Bitmap bitmap, int x, int y, boolean invert, int alpha) {
        return bitmapToMatrixBuffer(bitmap, 100, 0, alpha, x, y, false, invert);
    }

    /** The text in white on black, one line; the label "tall" takes a taller font, others a small one. */
    public static Bitmap renderText(String text, Context context, String label) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize("tall".equals(label) ? 7.5f : 5.5f);
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /** A pixel's lit level 0..1: its luminance times its alpha. */
    private static double level(int pixel) {
        double luminance = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)) / 255.0;
        return luminance * Color.alpha(pixel) / 255.0;
    }
}
