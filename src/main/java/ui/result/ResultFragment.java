/*
 * Shows exam results as a swipeable pager with one page per NamedRecords, plus a bar chart, a
 * colour legend and page bullets for the selected record. Records come from the saved state or
 * from MarksPresenter, which calls back through the MarksView methods (setAdapter, setLoading,
 * setNoRecordVisibility, progress) and reads the list through getMarkRecords. buildChartData fills
 * barColors, and showSubjectLegend then reads it by the same index, so showChart must call them in
 * that order. Paging calls selectBullet and showChart for the new position, and pull-to-refresh
 * reloads through the presenter unless the loading flag is set.
 */
package ui.result;

import app.ui.FontManager;
import app.fragment.BaseFragment;
import app.marks.MarksPresenter;
import app.marks.MarksView;
import app.util.ChartStyler;
import app.util.MessageUtils;
import app.util.NumberUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.NamedRecords;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ResultFragment extends BaseFragment implements MarksView {

    /**
     * Cleared and refilled by every buildChartData call, one colour per plotted bar in bar order,
     * so it always holds the colours of the page last charted.
     */
    ArrayList<Integer> barColors = new ArrayList<>();
    private View rootView;

    private CombinedChart chart;
    private MyTextView currentResultView, noRecordText;
    private ProgressBar loadingBar;
    private LinearLayout bulletsLayout, subjectsLayout, emptyView;
    private ViewPager viewPager;

    /**
     * Written only through setLoading by the presenter, and read by the refresh listener to drop a
     * swipe while a load is running.
     */
    private boolean loading = false;
    private MarksPresenter presenter;
    private ResultPagerAdapter pagerAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Saved under "result_list" and restored in onViewCreated; getMarkRecords hands out this same
     * instance.
     */
    private ArrayList<NamedRecords> results = new ArrayList<>();

    /**
     * Turns the numeric "obtained_marks" of one record into bars at x = 0, 1, 2 and so on. For
     * marks "45", "abc", "78" this gives bars (0, 45) and (1, 78), two colours and a left-axis
     * maximum of 78.
     */
    private BarData buildChartData(int position) {

        ArrayList<BarEntry> yValues = new ArrayList<>();
        ArrayList<HashMap<String, String>> entries = results.get(position).getEntries();
        barColors.clear();

        int entryIndex = 0;
        float maxBarValue = 0;

        for (HashMap<String, String> entry : entries) {

            String obtainedMarks = entry.get("obtained_marks");

            // Non-numeric marks are skipped before entryIndex advances, so bar positions stay
            // contiguous and match the colour list index.
            if (!NumberUtils.isFloat(obtainedMarks))
                continue;

            float obtainedMarksVal = Float.parseFloat(obtainedMarks);
            yValues.add(new BarEntry(entryIndex, obtainedMarksVal));

            if (obtainedMarksVal > maxBarValue)
                maxBarValue = obtainedMarksVal;

            // For the third kept entry (entryIndex 2), red is 2 to 151, green is 0 to 254 and blue
            // is a fixed 152, so each redraw gives new colours.
            Random random = new Random();
            int red = random.nextInt(150) + entryIndex;
            int green = random.nextInt(255);
            int blue = 150 + entryIndex;

            barColors.add(Color.rgb(red, green, blue));

            entryIndex++;
        }

        // The axis top is the highest mark, or 0 if no entry was numeric.
        chart.getAxisLeft().setAxisMaximum(maxBarValue);

        BarDataSet entriesSet = new BarDataSet(yValues, "");
        entriesSet.setColors(barColors);
        entriesSet.setValueTextColor(Color.WHITE);
        entriesSet.setValueTextSize(9f);

        ArrayList dataSet = new ArrayList<>();
        dataSet.add(entriesSet);

        return new BarData(dataSet);
    }

    /**
     * Rebuilds the legend, a coloured square and subject name for each plotted entry; it needs
     * barColors from buildChartData for the same position.
     */
    private void showSubjectLegend(int position) {

        subjectsLayout.removeAllViews();

        ArrayList<HashMap<String, String>> entries = results.get(position).getEntries();
        int dotSize = (int) (getResources().getDimension(R.dimen.size_10));
        int space = (int) (getResources().getDimension(R.dimen.size_10));

        int entryIndex = 0;

        for (HashMap<String, String> entry : entries) {

            String obtainedMarks = entry.get("obtained_marks");

            // The same numeric filter as buildChartData, so the kept entryIndex lines up with that
            // bar's colour.
            if (obtainedMarks.length() < 1 || !NumberUtils.isFloat(obtainedMarks))
                continue;

            ImageView dotView = new ImageView(getContext());
            dotView.setBackgroundColor(barColors.get(entryIndex));

            LinearLayout.LayoutParams dotLayParams = new LinearLayout.LayoutParams(dotSize, dotSize);

            // Only squares after the first get a left gap, so the row starts flush.
            if (entryIndex != 0)
                dotLayParams.leftMargin = space;

            MyTextView subjectName = new MyTextView(getContext());
            subjectName.setTextColor(Color.WHITE);
            subjectName.setTextSize(TypedValue.COMPLEX_UNIT_PX, dotSize);
            subjectName.setPadding((space / 2), 0, 0, 0);
            subjectName.setText(entry.get("subject"));

            subjectsLayout.addView(dotView, dotLayParams);
            subjectsLayout.addView(subjectName);

            entryIndex++;
        }
    }

    /**
     * Precondition: results is not empty, because the single-record branch reads index 0;
     * setAdapter returns early on an empty list.
     */
    public void setupBullets() {

        bulletsLayout.removeAllViews();

        // With one record no bullets are drawn and only its name is shown.
        if (results.size() < 2) {
            currentResultView.setText(results.get(0).getName());
            return;
        }

        int size = (int) (getResources().getDimension(R.dimen.size_10));
        int space = (int) (getResources().getDimension(R.dimen.size_8));

        for (int i = 0; i < results.size(); i++) {

            ImageView bullet = new ImageView(mContext);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            if (i != 0) layoutParams.leftMargin = space;

            bulletsLayout.addView(bullet, layoutParams);
        }

        // The pager starts on page 0, so the first bullet and name are marked to match.
        selectBullet(0);
    }

    @Override
    public void hideProgress() {
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return refreshLayout;
    }

    @Override
    public ArrayList<NamedRecords> getMarkRecords() {
        return results;
    }

    /**
     * Any exception while styling or building the chart is caught here, so the chart and legend
     * may stay unchanged for that position.
     */
    public void showChart(int position) {

        try {
            ChartStyler.styleCombinedChart(chart);

            // Only bars are drawn, and touch is off, so the chart cannot be panned or zoomed.
            chart.setDrawOrder(new CombinedChart.DrawOrder[]
                    {
                            CombinedChart.DrawOrder.BAR
                    });
            chart.setTouchEnabled(false);

            CombinedData data = new CombinedData();
            BarData barData = buildChartData(position);
            data.setData(barData);
            data.setValueTypeface(FontManager.getInstance(mContext).robotoRegular);
            com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
            xAxis.setDrawLabels(false);
            // The x range is padded by one bar width on each side. With two bars (xMax 1) and
            // width w, the axis runs from -w to 1 + w, so the end bars are not clipped.
            float xMax = data.getXMax() + barData.getBarWidth();
            xAxis.setAxisMaximum(xMax);
            xAxis.setAxisMinimum(-barData.getBarWidth());

            chart.setData(data);
            chart.invalidate();

            // Runs after buildChartData so barColors already holds this page's colours.
            showSubjectLegend(position);
        } catch (Exception e) {
        }
    }

    /**
     * Tints every bullet inactive except the one at position, and puts that record's name in the
     * header.
     */
    public void selectBullet(int position) {

        Drawable inactiveBullet = UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.indicate_bullet_inactive_clr);
        Drawable activeBullet = UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.orange);

        for (int i = 0; i < results.size(); i++) {

            ImageView imgBullet = (ImageView) bulletsLayout.getChildAt(i);

            if (i == position) {
                imgBullet.setImageDrawable(activeBullet);
                currentResultView.setText(results.get(i).getName());
            } else imgBullet.setImageDrawable(inactiveBullet);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onDestroy() {
        // The presenter is detached both when the view is destroyed and when the fragment is
        // destroyed.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole record list is saved so a recreated view can rebuild without a network load.
        outState.putSerializable("result_list", results);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        presenter = new MarksPresenter(this);

        // get Graphic User Interface
        setGUI(view);

        // A restored list replaces the field, so the results.size() check below sees the saved
        // records.
        if (savedInstanceState != null)
            results = (ArrayList<NamedRecords>) savedInstanceState.getSerializable("result_list");

        // With data already present the pager and chart are built at once. The pull-to-refresh
        // listener is set here too before returning.
        if (results.size() > 0) {
            setAdapter();
            showChart(0);
            setPullToRefreshListener();
            return;
        } else {

            // With no records and no network the empty view and a message are shown, and the
            // presenter is not called.
            if (NetworkUtils.isNetworkAvailable(mContext))
                presenter.loadMarks();
            else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }

        // Set Pull to Refresh listener
        setPullToRefreshListener();
    }

    /**
     * Called by the presenter after loading, and on restore. It does nothing for an empty list,
     * otherwise it rebuilds bullets, the chart for page 0 and a new pager adapter over the current
     * results.
     */
    @Override
    public void setAdapter() {

        if (results.size() < 1)
            return;

        if (pagerAdapter != null) {
            pagerAdapter = null;
            System.gc();
        }

        setupBullets();
        showChart(0);

        // A fresh adapter makes the pager ask again for count and pages, so it reflects the list
        // as it is now.
        pagerAdapter = new ResultPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    public void setGUI(View view) {

        chart = view.findViewById(R.id.chart);
        viewPager = view.findViewById(R.id.viewpager);
        currentResultView = view.findViewById(R.id.currentResult);
        loadingBar = view.findViewById(R.id.mLoadingBar);
        bulletsLayout = view.findViewById(R.id.bulletsLay);
        noRecordText = view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.result_not_declared);
        emptyView = view.findViewById(R.id.llEmptyView);
        subjectsLayout = view.findViewById(R.id.llSubjects);
        refreshLayout = view.findViewById(R.id.swiperefersh);

        // Keeps the bullets, header name and chart in step with the page the user swipes to.
        viewPager.addOnPageChangeListener(new SimplePageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectBullet(position);
                showChart(position);
            }
        });
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {

        // A swipe starts a load only when none is running and the network is up; otherwise the
        // spinner is cleared at once.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (!loading) {

                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        refreshLayout.setRefreshing(true);
                        presenter.loadMarks();
                    } else {
                        refreshLayout.setRefreshing(false);
                        MessageUtils.showMessage(rootView, R.string.internet);

                        // The empty view is shown only when there is nothing left to display.
                        if (results.size() < 1)
                            setNoRecordVisibility(View.VISIBLE);
                    }
                } else refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * One page per record; getCount reads the live results size, so it follows list changes once
     * the pager is told of them.
     */
    private class ResultPagerAdapter extends FragmentStatePagerAdapter {

        public ResultPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment resultObj = new ResultPageFragment();

            Bundle bundle = new Bundle();
            // Each page gets only its own record's entries, under the key ResultPageFragment reads
            // back.
            bundle.putSerializable("result_list", results.get(position).getEntries());
            resultObj.setArguments(bundle);
            resultObj.setRetainInstance(true);

            return resultObj;
        }
    }
}
