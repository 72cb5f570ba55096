/*
 * Loads the two Roboto typefaces from assets once and shares them through a single cached
 * instance.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
  private static FontManager instance;
  public Typeface robotoRegular;
  public Typeface robotoBold;

  private FontManager(Context context) {
    robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
    robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");
  }

  /**
   * Not synchronized; only the first caller's context is used, and later contexts are ignored.
   */
  public static FontManager getInstance(Context context) {
    if (instance == null) {
      instance = new FontManager(context);
    }
    return instance;
  }
}
