/*
 * Holds one public static version string that is not final, so any code may reassign it.
 */
package app.matrix;

public abstract class GlyphConstants {
    public static String version = "A024";
}
