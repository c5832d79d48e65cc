package app.matrix;

/**
 * Thrown when the matrix is used before the glyph service is connected.
 */
public class GlyphMatrixException extends Exception {
    public GlyphMatrixException(String message) {
        super(message);
    }
}
