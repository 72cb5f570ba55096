package app.util;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.cmmpsDujana.R;

import app.ui.FontManager;

import java.util.ArrayList;

/**
 * Shared look for the app's charts: white axes and text, no description, and no zooming.
 */
public class ChartStyler {

    public static final void styleBarChart(@NonNull BarChart targetChart) {
        Context context = targetChart.getContext();
        // An empty description means no caption text is drawn.
        targetChart.getDescription().a("");
        targetChart.setDrawGridBackground(false);
        // Double-tap, scale and pinch zoom are all off, so the chart cannot be zoomed.
        targetChart.setDoubleTapToZoomEnabled(false);
        targetChart.setScaleEnabled(false);

        targetChart.setDrawValueAboveBar(false);
        targetChart.setPinchZoom(false);

        XAxis xAxis = targetChart.getXAxis();
        xAxis.a(XAxis.XAxisPosition.BOTTOM);
        xAxis.a(FontManager.getInstance(context).getRobotoRegular());
        xAxis.c(false);
        xAxis.a(11f);
        xAxis.a(Color.WHITE);
        xAxis.c(Color.WHITE);
        xAxis.c(2f);
        xAxis.a( 4,false);
        xAxis.b(true);

        YAxis leftAxis = targetChart.getAxisLeft();
        leftAxis.d(false);
        leftAxis.b(true);
        leftAxis.c(Color.WHITE);
        leftAxis.c(2f);
        leftAxis.h(2f);
        leftAxis.c(false);
        leftAxis.i(0f);
        YAxis rightAxis = targetChart.getAxisRight();
        rightAxis.d(false);
        rightAxis.b(false);
        rightAxis.c(false);
        rightAxis.h(2f);
        rightAxis.i(0f);

        Legend legend = targetChart.getLegend();
        legend.a(false);
        targetChart.getAxisRight().a(false);
        targetChart.setFitBars(true);
        targetChart.a(500);
    }

    public static final void styleCombinedChart(@NonNull CombinedChart targetChart) {
        Context context = targetChart.getContext();
        targetChart.getDescription().a("");
        targetChart.setDrawGridBackground(false);

        targetChart.setDrawBarShadow(false);
        targetChart.setDoubleTapToZoomEnabled(false);
        targetChart.setHighlightFullBarEnabled(false);

        targetChart.setHorizontalScrollBarEnabled(true);
        targetChart.setPinchZoom(false);

        Legend l = targetChart.getLegend();
        l.c(true);
        l.a(Legend.LegendVerticalAlignment.BOTTOM);
        l.a(Legend.LegendHorizontalAlignment.CENTER);
        l.a(Legend.LegendOrientation.HORIZONTAL);
        l.b(false);

        XAxis xAxis = targetChart.getXAxis();
        xAxis.a(XAxis.XAxisPosition.BOTTOM);
        xAxis.a(FontManager.getInstance(context).getRobotoRegular());
        xAxis.c(false);
        xAxis.a(9f);
        xAxis.a(Color.WHITE);
        xAxis.c(Color.WHITE);
        xAxis.c(2f);
        xAxis.b(true);


       YAxis leftAxis = targetChart.getAxisLeft();
        leftAxis.d(false);
        leftAxis.b(true);
        leftAxis.c(Color.WHITE);
        leftAxis.c(2f);
        leftAxis.h(2f);
        leftAxis.c(false);
        leftAxis.i(0f);
        leftAxis.e(0f);
        leftAxis.d(100f);
        YAxis rightAxis = targetChart.getAxisRight();
        rightAxis.d(false);
        rightAxis.b(false);
        rightAxis.c(false);
        rightAxis.h(2f);
        rightAxis.i(0f);
        leftAxis.e(0f);
        leftAxis.d(100f);

        targetChart.setExtraBottomOffset(4.0f);

        Legend legend = targetChart.getLegend();
        legend.a(false);
        targetChart.getAxisRight().a(false);
        targetChart.a(500);
    }



    /**
     * Sets appearance only and leaves the chart's data alone. The attendance screen calls it after
     * data has loaded.
     */
    public static final void stylePieChart(@NonNull PieChart targetChart) {
        Context context = targetChart.getContext();

        targetChart.setCenterTextTypeface(FontManager.getInstance(context).getRobotoBold());
        targetChart.setCenterTextColor(Color.WHITE);
        targetChart.setCenterTextSizePixels(
                context.getResources().getDimension(R.dimen.size_11_dot_33));
        // The hole is transparent, so the center text sits over the screen background instead of a
        // filled disc.
        targetChart.setDrawHoleEnabled(true);
        targetChart.setHoleColor(Color.TRANSPARENT);

        targetChart.setHoleRadius(50f);
        targetChart.setTransparentCircleRadius(0f);

        // Rotation, tap highlighting and drag deceleration are off, leaving the pie static.
        targetChart.setRotationEnabled(false);
        targetChart.setHighlightPerTapEnabled(false);
        targetChart.setDragDecelerationEnabled(false);
        targetChart.setDrawCenterText(true);

        Legend l = targetChart.getLegend();
        l.a(Legend.LegendVerticalAlignment.CENTER);
        l.a(Legend.LegendHorizontalAlignment.RIGHT);
        l.a(Legend.LegendOrientation.VERTICAL);
        l.b(false);
        l.c(7f);

        l.d(0f);
        l.b(0f);
        l.a(Color.WHITE);
        l.a(11.33f);
        l.a(FontManager.getInstance(context).getRobotoRegular());

        // Slice labels are hidden and the legend on the right carries the text. On the attendance
        // screen that text includes the counts.
        targetChart.setDrawEntryLabels(false);

        // A fixed start angle, since rotation by touch is disabled above.
        targetChart.setRotationAngle(15f);
    }

    public static final void setPieData(PieChart targetChart, ArrayList<PieEntry> votes) {
        Context context = targetChart.getContext();

        PieDataSet pieDataSet = new PieDataSet(votes, "");
        pieDataSet.d(0f);
        pieDataSet.c(0f);
        // Colors apply to entries by index: the first entry gets present and the second gets
        // leave. Further entries reuse these two in turn.
        final ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(context, R.color.present));
        colors.add(ContextCompat.getColor(context, R.color.leave));
        pieDataSet.a(colors);

        PieData pieData = new PieData(pieDataSet);
        pieData.a(false);
        targetChart.setData(pieData);
        targetChart.getDescription().a("");
        targetChart.invalidate();
    }
}
