/*
 * Composes up to three layers into one int buffer of 625 entries for the matrix display. A
 * FrameBuilder collects either a ready-made buffer or a GlyphMatrixObject for each layer, and
 * build wraps them together with a Context into a frame. buildBuffer turns each layer into a
 * buffer, using the raw buffer first and otherwise bitmap conversion or text rendering through
 * BitmapUtils2. mergeBuffers then combines the three with layer 1 on top. The Context is used only
 * when rendering text layers.
 */
package app.matrix;

import android.content.Context;

public class GlyphMatrixFrame {
    /**
     * Optional pre-rendered layer buffers; when one is set, that layer's object is ignored. They
     * are held by reference, so edits to the caller's array show up in the next buildBuffer.
     */
    protected int[] buffer1;
    protected int[] buffer2;
    protected int[] buffer3;
    protected Context context;
    protected GlyphMatrixObject layer1Object;
    protected GlyphMatrixObject layer2Object;
    protected GlyphMatrixObject layer3Object;

    public static class FrameBuilder {
        private int[] buffer1;
        private int[] buffer2;
        private int[] buffer3;
        private GlyphMatrixObject layer1Object;
        private GlyphMatrixObject layer2Object;
        private GlyphMatrixObject layer3Object;

        public GlyphMatrixFrame build(Context context) {
            return new GlyphMatrixFrame(this, context);
        }

        public FrameBuilder setBuffer1(int[] buffer) {
            // Only raw buffers are length-checked, and this happens here, so a 600-entry array
            // fails at once rather than later in mergeBuffers. A null array fails when its length
            // is read.
            if (buffer.length != 625) {
                throw new IllegalArgumentException("Array length must be 625");
            }
            this.buffer1 = buffer;
            return this;
        }

        public FrameBuilder setBuffer2(int[] buffer) {
            if (buffer.length != 625) {
                throw new IllegalArgumentException("Array length must be 625");
            }
            this.buffer2 = buffer;
            return this;
        }

        public FrameBuilder setBuffer3(int[] buffer) {
            if (buffer.length != 625) {
                throw new IllegalArgumentException("Array length must be 625");
            }
            this.buffer3 = buffer;
            return this;
        }

        public FrameBuilder setLayer1Object(GlyphMatrixObject layer1Object) {
            this.layer1Object = layer1Object;
            return this;
        }

        public FrameBuilder setLayer2Object(GlyphMatrixObject layer2Object) {
            this.layer2Object = layer2Object;
            return this;
        }

        public FrameBuilder setLayer3Object(GlyphMatrixObject layer3Object) {
            this.layer3Object = layer3Object;
            return this;
        }
    }

    /**
     * Copies the builder's references, so reusing the builder after build does not alter this
     * frame, but any arrays it passed are shared.
     */
    protected GlyphMatrixFrame(FrameBuilder builder, Context context) {
        this.layer1Object = null;
        this.layer2Object = null;
        this.layer3Object = null;
        this.buffer1 = null;
        this.buffer2 = null;
        this.buffer3 = null;
        this.context = null;
        this.layer1Object = builder.layer1Object;
        this.layer2Object = builder.layer2Object;
        this.layer3Object = builder.layer3Object;
        this.buffer1 = builder.buffer1;
        this.buffer2 = builder.buffer2;
        this.buffer3 = builder.buffer3;
        this.context = context;
    }

    /**
     * Each layer starts as an all-zero array, which the merge treats as fully transparent, so an
     * unset layer never hides the layers beneath it. All three layers follow the same precedence:
     * raw buffer first, then an object without text rendered from its bitmap with brightness,
     * rotation, alpha, position and anti-aliasing, then a text object through renderObject.
     */
    public int[] buildBuffer() {
        int[] layer1Buffer = new int[625];
        int[] layer2Buffer = new int[625];
        int[] layer3Buffer = new int[625];
        int[] buffer1 = this.buffer1;
        if (buffer1 != null) {
            layer1Buffer = buffer1;
        } else {
            GlyphMatrixObject layer1 = this.layer1Object;
            // A non-null text selects the text path, so any object whose text is null is treated
            // as a bitmap object.
            if (layer1 != null && layer1.getText() == null) {
                layer1Buffer = BitmapUtils2.bitmapToMatrixBuffer(this.layer1Object.getBitmap(), this.layer1Object.getBrightness(), this.layer1Object.getRotation(), this.layer1Object.getAlpha(), this.layer1Object.getX(), this.layer1Object.getY(), this.layer1Object.isAntiAlias(), false);
            } else {
                GlyphMatrixObject textLayer1 = this.layer1Object;
                if (textLayer1 != null) {
                    layer1Buffer = renderObject(textLayer1);
                }
            }
        }
        int[] buffer2 = this.buffer2;
        if (buffer2 != null) {
            layer2Buffer = buffer2;
        } else {
            GlyphMatrixObject layer2 = this.layer2Object;
            if (layer2 != null && layer2.getText() == null) {
                layer2Buffer = BitmapUtils2.bitmapToMatrixBuffer(this.layer2Object.getBitmap(), this.layer2Object.getBrightness(), this.layer2Object.getRotation(), this.layer2Object.getAlpha(), this.layer2Object.getX(), this.layer2Object.getY(), this.layer2Object.isAntiAlias(), false);
            } else {
                GlyphMatrixObject textLayer2 = this.layer2Object;
                if (textLayer2 != null) {
                    layer2Buffer = renderObject(textLayer2);
                }
            }
        }
        int[] buffer3 = this.buffer3;
        if (buffer3 != null) {
            layer3Buffer = buffer3;
        } else {
            GlyphMatrixObject layer3 = this.layer3Object;
            if (layer3 != null && layer3.getText() == null) {
                layer3Buffer = BitmapUtils2.bitmapToMatrixBuffer(this.layer3Object.getBitmap(), this.layer3Object.getBrightness(), this.layer3Object.getRotation(), this.layer3Object.getAlpha(), this.layer3Object.getX(), this.layer3Object.getY(), this.layer3Object.isAntiAlias(), false);
            } else {
                GlyphMatrixObject textLayer3 = this.layer3Object;
                if (textLayer3 != null) {
                    layer3Buffer = renderObject(textLayer3);
                }
            }
        }
        // Example: at one index layer 1 holds 0, layer 2 holds 80 and layer 3 holds 200, so the
        // merged value is 80.
        return mergeBuffers(layer1Buffer, layer2Buffer, layer3Buffer);
    }

    public int[] render() {
        return buildBuffer();
    }

    /**
     * Text layers use only the object's text, label, position and alpha; brightness, rotation and
     * anti-aliasing are not applied on this path.
     */
    protected int[] renderObject(GlyphMatrixObject glyphMatrixObject) {
        return BitmapUtils2.toMatrixBuffer(BitmapUtils2.renderText(glyphMatrixObject.getText(), this.context, glyphMatrixObject.getLabel()), glyphMatrixObject.getX(), glyphMatrixObject.getY(), false, glyphMatrixObject.getAlpha());
    }

    // Per pixel, the first non-zero value from the top layer down wins.
    private int[] mergeBuffers(int[] first, int[] second, int[] third) {
        // Bitmap and text conversions are not length-checked, so a converted layer of any other
        // length ends here with an exception.
        if (first.length != second.length || second.length != third.length) {
            throw new IllegalArgumentException("All arrays length must be equal");
        }
        // Writing into a fresh array leaves the raw layer buffers untouched, even though they are
        // shared with callers.
        int[] merged = new int[first.length];
        for (int i = 0; i < first.length; i++) {
            if (first[i] != 0) {
                merged[i] = first[i];
            } else if (second[i] != 0) {
                merged[i] = second[i];
            } else {
                merged[i] = third[i];
            }
        }
        return merged;
    }
}
