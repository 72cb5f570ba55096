/*
 * Static helpers that give MPAndroidChart bar, combined and pie charts a shared look: white axis
 * and legend text, no description, and zoom and drag gestures turned off. Fonts come from
 * FontManager through the chart's own context. The style methods only set appearance and never add
 * data. Pie slices come from setPieData for a two-colour present and leave split, from
 * setRowPieData for per-row colours, or from the caller, which may build its own data set.
 */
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
import java.util.HashMap;
import java.util.List;

public class ChartStyler {

    /**
     * Bar-chart look: white x-axis at the bottom, a white left axis line without labels, the right
     * axis and legend disabled, bars fitted to the width, and a 500 ms rise on the y axis.
     */
    public static final void styleBarChart(@NonNull BarChart targetChart) {
        Context context = targetChart.getContext();
        targetChart.getDescription().setText("");
        targetChart.setDrawGridBackground(false);
        targetChart.setDoubleTapToZoomEnabled(false);
        targetChart.setScaleEnabled(false);

        targetChart.setDrawValueAboveBar(false);
        targetChart.setPinchZoom(false);

        XAxis xAxis = targetChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(FontManager.getInstance(context).robotoRegular);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setAxisLineWidth(2f);
        // The second argument is false, so about four labels are shown without forcing exactly
        // four.
        xAxis.setLabelCount( 4,false);
        xAxis.setDrawAxisLine(true);

        YAxis leftAxis = targetChart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.setAxisLineWidth(2f);
        // Space is a percentage of the axis range: 2% below the lowest bar and none above, so the
        // tallest bar touches the top.
        leftAxis.setSpaceBottom(2f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(0f);
        YAxis rightAxis = targetChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setSpaceBottom(2f);
        rightAxis.setSpaceTop(0f);

        Legend legend = targetChart.getLegend();
        legend.setEnabled(false);
        targetChart.getAxisRight().setEnabled(false);
        targetChart.setFitBars(true);
        targetChart.animateY(500);
    }

    /**
     * Combined-chart look, like the bar chart but with smaller x labels, a wrapped bottom legend
     * setup, and a left axis pinned to 0–100 for percentage values.
     */
    public static final void styleCombinedChart(@NonNull CombinedChart targetChart) {
        Context context = targetChart.getContext();
        targetChart.getDescription().setText("");
        targetChart.setDrawGridBackground(false);

        targetChart.setDrawBarShadow(false);
        targetChart.setDoubleTapToZoomEnabled(false);
        targetChart.setScaleEnabled(false);
        // Tapping highlights a single stacked entry, not the whole bar.
        targetChart.setHighlightFullBarEnabled(false);

        targetChart.setHorizontalScrollBarEnabled(true);
        targetChart.setPinchZoom(false);

        Legend l = targetChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        XAxis xAxis = targetChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(FontManager.getInstance(context).robotoRegular);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(9f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setAxisLineWidth(2f);
        xAxis.setDrawAxisLine(true);


       YAxis leftAxis = targetChart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.setAxisLineWidth(2f);
        leftAxis.setSpaceBottom(2f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(0f);
        // A fixed 0–100 range keeps bars comparable between charts whatever their data maximum.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);
        YAxis rightAxis = targetChart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setSpaceBottom(2f);
        rightAxis.setSpaceTop(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);

        // Extra room under the chart so the bottom x labels are not clipped.
        targetChart.setExtraBottomOffset(4.0f);

        Legend legend = targetChart.getLegend();
        legend.setEnabled(false);
        targetChart.getAxisRight().setEnabled(false);
        targetChart.animateY(500);
    }



    /**
     * Donut look: a transparent hole at half the radius with bold white centre text, no rotation,
     * tap highlight or fling, and a vertical legend on the right in place of labels on the slices.
     */
    public static final void stylePieChart(@NonNull PieChart targetChart) {
        Context context = targetChart.getContext();

        targetChart.setCenterTextTypeface(FontManager.getInstance(context).robotoBold);
        targetChart.setCenterTextColor(Color.WHITE);
        targetChart.setCenterTextSizePixels(
                context.getResources().getDimension(R.dimen.size_11_dot_33));
        targetChart.setDrawHoleEnabled(true);
        targetChart.setHoleColor(Color.TRANSPARENT);

        targetChart.setHoleRadius(50f);
        // A radius of 0 removes the translucent ring drawn around the hole.
        targetChart.setTransparentCircleRadius(0f);

        targetChart.setRotationEnabled(false);
        targetChart.setHighlightPerTapEnabled(false);
        targetChart.setDragDecelerationEnabled(false);
        targetChart.setDrawCenterText(true);

        Legend l = targetChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);

        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setTextColor(Color.WHITE);
        l.setTextSize(11.33f);
        l.setTypeface(FontManager.getInstance(context).robotoRegular);

        targetChart.setDrawEntryLabels(false);

        // Slices start 15 degrees past the library's zero angle.
        targetChart.setRotationAngle(15f);
    }

    /**
     * Wraps the entries in one data set without gaps or selection shift. Entry 0 gets the present
     * colour and entry 1 the leave colour.
     */
    public static final void setPieData(PieChart targetChart, ArrayList<PieEntry> votes) {
        Context context = targetChart.getContext();

        PieDataSet pieDataSet = new PieDataSet(votes, "");
        pieDataSet.setSliceSpace(0f);
        pieDataSet.setSelectionShift(0f);
        final ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(context, R.color.present));
        colors.add(ContextCompat.getColor(context, R.color.leave));
        // Colours are matched to entries by index, so the caller must give the entries in present,
        // leave order.
        pieDataSet.setColors(colors);

        PieData pieData = new PieData(pieDataSet);
        pieData.setDrawValues(false);
        targetChart.setData(pieData);
        targetChart.getDescription().setText("");
        targetChart.invalidate();
    }

    /**
     * One slice per table row (income and expense rows): its "amount", labelled with its
     * "income_head", in the row's indicator "color".
     */
    public static void setRowPieData(PieChart targetChart, List<HashMap<String, String>> rows) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            // Throws NumberFormatException when "amount" is missing or not numeric; a null label
            // is simply left empty.
            entries.add(new PieEntry(Float.parseFloat(row.get("amount")), row.get("income_head")));
            // "color" must hold a colour int as a decimal string. An opaque ARGB colour has its
            // top bit set, so it appears as a negative number.
            colors.add(Integer.parseInt(row.get("color")));
        }
        PieDataSet pieDataSet = new PieDataSet(entries, "");
        // Each row's colour stays aligned with its slice because both lists are filled in the same
        // loop.
        pieDataSet.setColors(colors);
        PieData pieData = new PieData(pieDataSet);
        pieData.setDrawValues(false);
        targetChart.setData(pieData);
        targetChart.invalidate();
    }
}
