/*
 * Scales sizes designed for a 1080-pixel-wide screen to the current display width.
 */
package app.ui;

import android.util.DisplayMetrics;

public class ScreenScaler {

  DisplayMetrics metrics;

  public ScreenScaler(DisplayMetrics metrics) {
    this.metrics = metrics;
  }

  public float scaleDimension(float value) {
    // Example: width 720 with scaledDensity 2 turns 30 into 30*720/(1080*2) = 10.
    return (value * metrics.widthPixels) / (1080 * metrics.scaledDensity);
  }

  public int scalePixels(int value) {
    // Integer division truncates, so 100 on a 720-pixel screen gives 66.
    return (value * metrics.widthPixels) / (1080);
  }
}
