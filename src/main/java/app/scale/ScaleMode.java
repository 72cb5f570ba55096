package app.scale;

/**
 * Controls how a bitmap is scaled to a target size.
 */
public enum ScaleMode {
    /** Pick automatically based on the bitmap's own orientation. */
    AUTOMATIC,
    /** Scale height proportionally to fit the target width. */
    FIT_TO_WIDTH,
    /** Scale width proportionally to fit the target height. */
    FIT_TO_HEIGHT,
    /** Force the output to exactly the requested dimensions (do NOT preserve aspect ratio). */
    FIT_EXACT
}
