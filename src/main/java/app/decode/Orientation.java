package app.decode;

/**
 * Describes the orientation of a bitmap.
 * Determines which ScaleMode to apply when no explicit mode is provided.
 *
 * LANDSCAPE (width >= height) -> fill the width
 * PORTRAIT  (width <  height) -> fill the height
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE;

    public static Orientation fromDimensions(int width, int height) {
        return width >= height ? LANDSCAPE : PORTRAIT;
    }
}
