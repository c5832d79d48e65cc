/*
 * Describes one drawable element for a GlyphMatrixFrame layer: a bitmap or a text string, plus
 * position, brightness, alpha, rotation, anti-aliasing and a label used for text rendering.
 * Instances are made only through ObjectBuilder, whose fields the private constructor copies and
 * the getters expose. GlyphMatrixFrame takes the bitmap path whenever getText returns null.
 */
package app.matrix;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Range;

public class GlyphMatrixObject {
    private final int alpha;
    private final Bitmap bitmap;
    private final int brightness;
    private final boolean antiAlias;
    private int mode = 0;
    private Range range = Range.create(0, 24);
    private final int rotation;
    private final String text;
    private final String label;
    private final int x;
    private final int y;

    public static class ObjectBuilder {
        /**
         * These defaults apply unless set: brightness 100, alpha 255, position (0, 0), rotation 0
         * and no anti-aliasing. There is no rotation setter, so built objects keep rotation 0.
         */
        private int brightness = 100;
        private int alpha = 255;
        private int x = 0;
        private int y = 0;
        private int rotation = 0;
        private Bitmap bitmap = null;
        private boolean antiAlias = false;
        private String text = null;
        private int mode;
        private int index = 0;
        private Range range = Range.create(0, 24);
        private String label = null;

        /**
         * The object is constructed before the check, but if both text and bitmap are set it is
         * discarded and null is returned, so callers must handle null. Setting neither passes the
         * check.
         */
        public GlyphMatrixObject build() {
            GlyphMatrixObject glyphMatrixObject = new GlyphMatrixObject(this);
            if (this.text == null || this.bitmap == null) {
                return glyphMatrixObject;
            }
            Log.e("GlyphMatrixObject", "Can't set text and image together");
            return null;
        }

        public ObjectBuilder setAlpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public ObjectBuilder setAntiAlias(boolean antiAlias) {
            this.antiAlias = antiAlias;
            return this;
        }

        public ObjectBuilder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public ObjectBuilder setBrightness(int brightness) {
            this.brightness = brightness;
            return this;
        }

        public ObjectBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public ObjectBuilder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public ObjectBuilder setText(String text) {
            this.text = text;
            this.mode = 0;
            return this;
        }
    }

    /**
     * Copies the builder's values, so later builder changes do not affect this object; the Bitmap
     * itself is shared by reference.
     */
    private GlyphMatrixObject(ObjectBuilder objectBuilder) {
        this.bitmap = objectBuilder.bitmap;
        this.x = objectBuilder.x;
        this.y = objectBuilder.y;
        this.rotation = objectBuilder.rotation;
        this.brightness = objectBuilder.brightness;
        this.alpha = objectBuilder.alpha;
        this.antiAlias = objectBuilder.antiAlias;
        this.text = objectBuilder.text;
        this.label = objectBuilder.label;
        this.mode = objectBuilder.mode;
        this.range = objectBuilder.range;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public boolean isAntiAlias() {
        return this.antiAlias;
    }

    public int getBrightness() {
        return this.brightness;
    }

    public String getText() {
        return this.text;
    }

    public String getLabel() {
        return this.label;
    }
}
