/*
 * Shows a fee screen with a swipeable pager of totals and charts, a fee structure table, a payment
 * history table and a Pay button that opens MakePayment. FeePresenter is created in onViewCreated.
 * Rows and totals reach this fragment only through the FeeSummaryView methods: the list getters
 * return the backing lists, and the setters store plain fields. notifyListsUpdated,
 * setBalanceColumn and setAdapter then rebuild the views from that stored state. The payment
 * status chooses between ticking rows with check boxes (1) and one payment through the stored URL
 * (2). Coming back from the payment screen with RESULT_OK reloads everything through onRefresh.
 */
package app.fees.view;

import app.fragment.BaseFragment;
import app.fees.presenter.FeePresenter;
import app.fees.presenter.FeeSummaryView;
import app.fees.presenter.Presenter;
import app.util.ChartStyler;
import app.util.MessageUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarData;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.payment.MakePayment;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class FeeFragment extends BaseFragment implements FeeSummaryView, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private LinearLayout feeStructureContainer;
    private LinearLayout myPaymentContainer;
    private MyTextView noRecordText;

    /**
     * A value of 1 turns on per-row check boxes and 2 turns on URL payment; any other value,
     * including the default 0, shows no pay controls from notifyListsUpdated.
     */
    private int paymentStatus;
    private String paymentUrl;

    /**
     * Each row holds the keys month, amount, paid, fine and effective_total. getFeeItems hands out
     * this same list, so anything added through it is what notifyListsUpdated draws.
     */
    private ArrayList<HashMap<String, String>> feeStructureRows = new ArrayList<>();
    /**
     * Each row holds the keys month, amount, receipt_date, receipt_number and balance.
     * getPaymentItems hands out this same list.
     */
    private ArrayList<HashMap<String, String>> paymentRows = new ArrayList<>();

    private MyTextView payFeeButton;
    private LayoutInflater inflater;

    /**
     * Holds the same map objects as the ticked rows. HashMap equality compares contents, so two
     * rows with identical values count as one entry here.
     */
    private HashSet<HashMap<String, String>> selectedFees = new HashSet<>();

    private ViewPager viewPager;
    private LinearLayout emptyView;
    private Presenter presenter;

    private ImageView firstBullet;
    private ImageView secondBullet;

    private ImageView thirdBullet;

    /**
     * These are read only when a ChartPagerAdapter is built or a page is instantiated, so they
     * must be set before setAdapter for the pager to show them.
     */
    private double totalAmount = 0;
    private double paidAmount = 0;
    private double unpaidAmount = 0;
    private String centerText = "";

    /**
     * Set through setLoading. While it is true, onRefresh only stops the swipe spinner instead of
     * starting a second request.
     */
    private boolean fetchInProgress = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so the table rows and pager pages can be inflated later.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_fee, container, false);
    }

    @Override
    public void onDestroyView() {
        // The presenter is told to let go of this view before the views are torn down. This relies
        // on onViewCreated having created the presenter.
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code the Pay button uses to start MakePayment.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                //reload everything
                onRefresh();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This child view is the anchor for messages and for the table header views that are
        // toggled later.
        rootView = view.findViewById(R.id.mRV);
        presenter = new FeePresenter(this);

        setGUI(view);
        setPullToRefreshListener();

        // When offline at startup, no request is made; the empty view and a connection message are
        // shown instead.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.refresh();
        } else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    /**
     * Returns the share as a truncated whole number: a total of 3000 and a part of 1000 give 33.
     * With a total of 0, 0/0 is NaN and casts to 0, while a positive part divided by 0 is infinity
     * and casts to Integer.MAX_VALUE.
     */
    public int percentage(double total, double percent) {
        return (int) (((percent * 100) / total));
    }

    /**
     * All three bullets are reset to the inactive tint, then the one for the given position is
     * tinted orange; a position above 2 leaves all three inactive.
     */
    public void updateBullets(int position) {
        Drawable inActiveCircle = UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.indicate_bullet_inactive_clr);
        firstBullet.setImageDrawable(inActiveCircle);
        secondBullet.setImageDrawable(inActiveCircle);
        thirdBullet.setImageDrawable(inActiveCircle);

        Drawable activeCircle = UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.orange);
        switch (position) {
            case 0:
                firstBullet.setImageDrawable(activeCircle);
                break;
            case 1:
                secondBullet.setImageDrawable(activeCircle);
                break;
            case 2:
                thirdBullet.setImageDrawable(activeCircle);
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyListsUpdated() {
        if (paymentStatus == 1) {
            // fees are picked row by row with check boxes
            rootView.findViewById(R.id.dividerSelect).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tvSelectTopay).setVisibility(View.VISIBLE);
        } else if (paymentStatus == 2 && !TextUtils.isEmpty(paymentUrl) && paymentUrl.contains("http")) {
            // payment goes through the school's payment URL: show Pay button
            payFeeButton.setVisibility(View.VISIBLE);
        }

        // The table is cleared on every call, so repeated updates don't stack duplicate rows.
        feeStructureContainer.removeAllViews();

        for (int i = 0; i < feeStructureRows.size(); i++) {
            View view = inflater.inflate(R.layout.mfee_structure_row, null);
            TextView tvMonth = view.findViewById(R.id.month);
            TextView tvAmount = view.findViewById(R.id.amount);
            TextView tvFine = view.findViewById(R.id.fine);
            // The fine column is always shown in this table.
            view.findViewById(R.id.dividerFine).setVisibility(View.VISIBLE);
            tvFine.setVisibility(View.VISIBLE);
            TextView tvPaid = view.findViewById(R.id.tvPaid);
            CheckBox cbSelect = view.findViewById(R.id.cbSelect);

            final HashMap<String, String> rowMap = feeStructureRows.get(i);
            tvMonth.setText(rowMap.get("month"));
            tvAmount.setText(rowMap.get("amount"));
            // Shows paid/fine: a paid value of 500 and a fine of 50 display as 500/50. A missing
            // key is printed as null by string concatenation.
            String fine = rowMap.get("paid") + "/" + rowMap.get("fine");
            tvFine.setText(fine);

            if (paymentStatus == 1) {
                view.findViewById(R.id.selectDivider).setVisibility(View.VISIBLE);
                view.findViewById(R.id.flSelect).setVisibility(View.VISIBLE);

                // effective_total must parse as an int; a missing or decimal value throws
                // NumberFormatException and stops the rebuild part way. A positive value offers a
                // check box, while zero or less shows the tvPaid label instead.
                int effectiveTotal = Integer.parseInt(rowMap.get("effective_total"));
                if (effectiveTotal > 0) {
                    cbSelect.setVisibility(View.VISIBLE);
                    tvPaid.setVisibility(View.GONE);
                } else {
                    cbSelect.setVisibility(View.GONE);
                    tvPaid.setVisibility(View.VISIBLE);
                }

                // The listener captures this row's map. Ticking adds it and unticking removes it,
                // and the Pay button is visible only while at least one row is ticked.
                cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton cb, boolean b) {
                        if (b) {
                            selectedFees.add(rowMap);
                        } else {
                            selectedFees.remove(rowMap);
                        }
                        payFeeButton.setVisibility(selectedFees.size() > 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
            feeStructureContainer.addView(view);
        }
    }

    @Override
    public void setBalanceColumn(int status) {
        // Status 0 hides the balance header here and each row's balance cell below; any other
        // status fills the cell from the row's balance key.
        if (status == 0) {
            rootView.findViewById(R.id.balDivider).setVisibility(View.GONE);
            rootView.findViewById(R.id.tvBalance).setVisibility(View.GONE);
        }
        myPaymentContainer.removeAllViews();

        for (int i = 0; i < paymentRows.size(); i++) {
            View view = inflater.inflate(R.layout.m_my_payment_row, null);
            TextView receiptDate = view.findViewById(R.id.receiptDate);
            TextView month = view.findViewById(R.id.month);
            TextView amount = view.findViewById(R.id.amount);
            TextView bal = view.findViewById(R.id.tvBal);
            final HashMap<String, String> rowMap = paymentRows.get(i);

            month.setText(rowMap.get("month"));

            amount.setText(rowMap.get("amount"));
            // The receipt column reads "date / number".
            receiptDate.setText(rowMap.get("receipt_date") + " / " + rowMap.get("receipt_number"));

            if (status == 0) {
                bal.setVisibility(View.GONE);
                view.findViewById(R.id.divBal).setVisibility(View.GONE);
            } else {
                bal.setText(rowMap.get("balance"));
            }
            myPaymentContainer.addView(view);
        }
    }

    @Override
    public void setAdapter() {
        // Starts on bullet 0 to match the pager's first page.
        updateBullets(0);
        // A new adapter computes its pie values from paidAmount and unpaidAmount as they are at
        // this moment.
        viewPager.setAdapter(new ChartPagerAdapter());
        // Keeps the bullets in step with the visible page.
        viewPager.addOnPageChangeListener(new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBullets(position);
            }
        });
    }

    @Override
    public HomeScreen getHomeActivity() {
        // This assumes the host activity is HomeScreen; any other host throws ClassCastException.
        return (HomeScreen) getActivity();
    }

    @Override
    public void setLoading(boolean isLoading) {
        fetchInProgress = isLoading;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public ArrayList<HashMap<String, String>> getFeeItems() {
        return feeStructureRows;
    }

    @Override
    public ArrayList<HashMap<String, String>> getPaymentItems() {
        return paymentRows;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void onRefresh() {
        // Called by pull-to-refresh and after a successful payment. If a request is already
        // running, the spinner is simply stopped.
        if (!fetchInProgress) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                // Old selections are dropped because the rows will be rebuilt with new check
                // boxes. In mode 1 the Pay button is hidden because nothing is ticked yet; the
                // URL-mode button keeps its state.
                selectedFees.clear();
                if (paymentStatus == 1) {
                    payFeeButton.setVisibility(View.GONE);
                }
                presenter.refresh();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);

                // When offline, the empty view is shown only if both tables are empty, so rows
                // that were already loaded stay on screen.
                if (feeStructureRows.size() < 1 && paymentRows.size() < 1)
                    setNoRecordVisibility(View.VISIBLE);
            }
        } else
            swipeRefreshLayout.setRefreshing(false);
    }

    public void setGUI(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        viewPager = view.findViewById(R.id.viewpager);
        firstBullet = view.findViewById(R.id.bullet1);
        secondBullet = view.findViewById(R.id.bullet2);
        thirdBullet = view.findViewById(R.id.bullet3);
        emptyView = view.findViewById(R.id.llEmptyView);
        noRecordText = view.findViewById(R.id.tvNoRecord);
        // The same empty-state text is used whether the fees are missing or the device is offline.
        noRecordText.setText(R.string.fees_not_configured);
        feeStructureContainer = view.findViewById(R.id.feeStructureContainer);
        myPaymentContainer = view.findViewById(R.id.myPaymentContainer);
        payFeeButton = view.findViewById(R.id.btnPayFee);
        payFeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is disabled so a quick double tap can't open the payment screen
                // twice. The delayed runnable below re-enables it after 300 ms, whether or not the
                // screen was opened.
                view.setClickable(false);
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // The screen size sets the start size of the scale-up animation: half the
                    // screen width and height, beginning at the button's x and y.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Intent intent = new Intent(mContext, MakePayment.class);
                    intent.putExtra("school_payment_status", paymentStatus);
                    // In mode 1 the ticked row maps are passed as a Serializable HashSet under
                    // total_fees_str; otherwise only the payment URL is passed.
                    if (paymentStatus == 1) {
                        intent.putExtra("total_fees_str", selectedFees);
                    } else {
                        intent.putExtra("school_payment_url", paymentUrl);
                    }

                    // Started from the fragment, so the result comes back to its onActivityResult.
                    startActivityForResult(intent, 123,
                            ActivityOptionsCompat.makeScaleUpAnimation(view,
                                    (int) view.getX(), (int) view.getY(), dm.widthPixels / 2,
                                    dm.heightPixels / 2).toBundle());
                } else {
                    MessageUtils.showToast(mContext, R.string.internet);
                }
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 300);
            }
        });
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // The empty view is shown or hidden as a whole.
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * This setter and the ones below only store values; nothing is redrawn until
     * notifyListsUpdated or setAdapter runs.
     */
    @Override
    public void setTotalUnpaid(double total) {
        this.unpaidAmount = total;
    }

    @Override
    public void setSessions(String sessions) {
        // Becomes the center text of the pie chart page.
        this.centerText = sessions;
    }

    @Override
    public void setTotalBalance(double bal) {
        // Stored in totalAmount, which page 0 shows as the total. This is separate from the
        // paid-plus-unpaid sum used for the pie slices.
        this.totalAmount = bal;
    }

    @Override
    public void setTotalPaid(double total) {
        this.paidAmount = total;
    }

    @Override
    public void setSchoolPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    @Override
    public void setSchoolPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * Builds each page from one shared layout and hides the parts that page doesn't use; the chart
     * data is fixed when the adapter is constructed.
     */
    private class ChartPagerAdapter extends PagerAdapter {
        private ArrayList<PieEntry> pieChartEntries = new ArrayList<>();
        private ArrayList<BarEntry> barChartEntries = new ArrayList<>();
        private String[] monthLabels = new String[]{"APR", "JUL", "OCT", "JAN"};

        ChartPagerAdapter() {
            // This local sum shadows the totalAmount field, so the pie uses paid plus unpaid. For
            // example, paid 3000 and unpaid 1000 give slices of 75 and 25, labelled with the raw
            // amounts.
            double totalAmount = paidAmount + unpaidAmount;
            pieChartEntries.add(new PieEntry(percentage(totalAmount, paidAmount),
                    getString(R.string.paid) + " " + paidAmount));
            pieChartEntries.add(new PieEntry(percentage(totalAmount, unpaidAmount),
                    getString(R.string.unpaid) + " " + unpaidAmount));

            // Each bar is a two-part stack that sums to 100, placed at x positions 0 to 3, which
            // index into monthLabels. The two colours from getChartColors apply to the stack parts
            // in order.
            barChartEntries.add(new BarEntry(0, new float[]{100, 0}));
            barChartEntries.add(new BarEntry(1, new float[]{100, 0}));
            barChartEntries.add(new BarEntry(2, new float[]{60, 40}));
            barChartEntries.add(new BarEntry(3, new float[]{0, 100}));
        }

        private int[] getChartColors() {
            return (new int[]{
                    ContextCompat.getColor(mContext, R.color.present),
                    ContextCompat.getColor(mContext, R.color.absent)});
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated root, cast to FrameLayout, so the page layout's root
            // has to be a FrameLayout.
            container.removeView((FrameLayout) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.mfee_graphs_row, container, false);

            TextView totalAmountText = view.findViewById(R.id.total);
            TextView amountText = view.findViewById(R.id.amount);

            PieChart pieChart = view.findViewById(R.id.pieChart);
            BarChart barChart = view.findViewById(R.id.barChart);
            // Page 0 shows only the text total. A double of 1500 prints as 1500.0 after the
            // currency string.
            if (position == 0) {
                barChart.setVisibility(View.GONE);
                pieChart.setVisibility(View.GONE);
                amountText.setText(getString(R.string.rs) + " " + totalAmount);
            } else {
                totalAmountText.setVisibility(View.GONE);
                amountText.setVisibility(View.GONE);
                if (position == 1) {
                    barChart.setVisibility(View.GONE);
                    pieChart.setVisibility(View.VISIBLE);

                    pieChart.setCenterText(centerText);
                    ChartStyler.stylePieChart(pieChart);
                    ChartStyler.setPieData(pieChart, pieChartEntries);
                } else {
                    pieChart.setVisibility(View.GONE);
                    barChart.setVisibility(View.VISIBLE);
                    ChartStyler.styleBarChart(barChart);

                    BarDataSet barDataSet = new BarDataSet(barChartEntries, "");
                    barDataSet.setColors(getChartColors());
                    barDataSet.setDrawValues(false);
                    ArrayList dataSet = new ArrayList<>();
                    dataSet.add(barDataSet);
                    BarData data = new BarData(dataSet);
                    data.setDrawValues(false);
                    barChart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                            // Each bar's x position, from 0 to 3, becomes its quarter label.
                            return monthLabels[(int) value];
                        }
                    });
                    barChart.setData(data);
                    barChart.invalidate();
                }
            }
            // The inflated view is also the page key, which is why isViewFromObject compares by
            // identity.
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
