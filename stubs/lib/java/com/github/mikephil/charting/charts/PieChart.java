// Stand-in for MPAndroidChart (not served): PieChart, drawn as solid slices with a hole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {
    private CharSequence centerText = "";
    private boolean drawCenterText = true, drawHole = true, rotationEnabled = true, drawEntryLabels = true;
    private int holeColor = Color.WHITE, centerTextColor = Color.BLACK;
    /**
     * transparentCircleRadius, rotationEnabled and drawEntryLabels are only stored: this stub
     * draws no translucent ring or entry labels and does no touch rotation, unlike the library.
     */
    private float holeRadius = 50f, transparentCircleRadius = 55f, rotationAngle = 270f, centerTextSize = 24f;
    private Typeface centerTextTypeface;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; }
    public CharSequence getCenterText() { return centerText; }
    public void setCenterTextTypeface(Typeface tf) { centerTextTypeface = tf; }
    public void setCenterTextColor(int color) { centerTextColor = color; }
    public void setCenterTextSizePixels(float size) { centerTextSize = size; }
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public void setHoleColor(int color) { holeColor = color; }
    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setRotationAngle(float angle) { rotationAngle = angle; }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }

    /** Slices clockwise from the rotation angle, a hole of holeColor, and the centre text. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        float r = Math.min(getWidth(), getHeight()) / 2f, cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = rotationAngle;
        paint.setStyle(android.graphics.Paint.Style.FILL);
        for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
            float sweep = 360f * set.getEntryForIndex(i).getValue() / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        }
        if (drawCenterText && centerText.length() > 0) {
            paint.setColor(centerTextColor);
            paint.setTextSize(centerTextSize);
            paint.setTypeface(centerTextTypeface);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            // Centre text breaks only at newlines and is not wrapped to the hole, unlike the
            // library; with size 24 and two lines, the baselines fall at cy-4 and cy+20.
            String[] lines = centerText.toString().split("\n");
            float y = cy - (lines.length - 1) * centerTextSize / 2f + centerTextSize / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += centerTextSize;
            }
        }
    }
}
