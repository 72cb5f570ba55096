/*
 * Screen for applying for leave and listing past leave requests, with pull-to-refresh. It collects
 * start and end dates, a reason and a full or half day choice, validates them and asks for
 * confirmation before LeavePresenter submits. A successful submit inserts the new entry at the
 * top. The leaves list is a fragment field, so a recreated view that already has items rebinds the
 * adapter instead of reloading. Each view creation makes a new presenter, which onDestroyView
 * detaches again.
 */
package app.leave;

import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.LoadingDialogHelper;
import app.util.MessageUtils;
import app.util.UiUtils;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.LeaveAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ContactInfo;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LeaveFragment extends BaseFragment implements LeaveView {
    private MyTextView startDateView, endDateView;
    private MyEditText reasonView;
    private RecyclerView recyclerView;
    private LeaveAdapter adapter;
    /**
     * Shown while a leave application is being submitted (the non-cancellable choice).
     */
    private ProgressBar normalProgressBar;
    /**
     * Shown during the list load; while it is visible, pull-to-refresh is refused.
     */
    private ProgressBar loadingProgressBar;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private RadioButton fullDayButton, halfDayButton;
    private LeavePresenter presenter;

    /**
     * Shared by both date fields; the clicked view is the one that receives the picked date.
     */
    View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDatePicker((TextView) view);

        }
    };

    /**
     * Lives on the fragment instance, so it outlasts view recreation; the presenter clears and
     * refills it, and addLeave inserts at index 0.
     */
    private ArrayList<ContactInfo> leaveList = new ArrayList<>();
    /**
     * Makes the two buttons mutually exclusive by hand: the clicked id decides which one is
     * checked, and the other is unchecked.
     */
    View.OnClickListener halfDayToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rbFullDay) {
                fullDayButton.setChecked(true);
                halfDayButton.setChecked(false);
            } else {
                fullDayButton.setChecked(false);
                halfDayButton.setChecked(true);
            }
        }
    };

    @Override
    public String getStartDate() {
        return startDateView.getText().toString();
    }

    public void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A first load with the list-load bar is still running, so the gesture is
                // cancelled rather than starting a second request.
                if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // The spinner must be on before loadLeaves, which reads isRefreshing() to
                    // choose refresh mode (spinner off, refreshAdapter) over first-load mode.
                    refreshLayout.setRefreshing(true);
                    presenter.loadLeaves();
                } else {
                    refreshLayout.setRefreshing(false);

                    MessageUtils.showMessage(rootView, R.string.internet);
                }


            }
        });
    }

    @Override
    public String getReason() {
        return reasonView.getText().toString();
    }

    public void showDatePicker(final TextView dateView) {

        // The picker opens at the current date.
        final Calendar mCalendar = Calendar.getInstance(Locale.ENGLISH);
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        // Blocks a second picker on the same field until this one is dismissed; the dismiss
        // listener restores clicks.
        dateView.setClickable(false);

        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the + 1. Month and day are zero-padded
                // to two digits, so month index 2 and day 7 give "-03-" and "-07", forming a
                // yyyy-MM-dd string.
                int curentMonth = monthOfYear + 1;
                String date = year + "-" + (curentMonth > 9 ? (curentMonth) : "0" + curentMonth) + "-" + (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth);
                dateView.setText(date);

            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

        // Earlier days can't be chosen; the minimum is one second before now, applied after
        // show().
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dateView.setClickable(true);

            }
        });


    }

    @Override
    public void addLeave(ContactInfo contactInfo) {
        // The newest entry goes first.
        leaveList.add(0, contactInfo);
        // If no adapter exists yet, for example because the first load failed, building one now
        // shows the list with this item; otherwise only the inserted row is announced.
        if (recyclerView.getAdapter() == null) {
            setAdapter();
        } else {
            adapter.notifyItemInserted(0);
        }
        // Brings the new entry into view at the top.
        recyclerView.scrollToPosition(0);
    }

    /**
     * true picks the list-load bar and false the submit bar; hideProgressBar uses the same
     * mapping.
     */
    @Override
    public void showProgressBar(boolean cancellable) {
        (cancellable ? loadingProgressBar : normalProgressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar(boolean cancellable) {
        (cancellable ? loadingProgressBar : normalProgressBar).setVisibility(View.GONE);
    }

    // "1" for a full day, "2" for a half day
    @Override
    public String getDayType() {
        return fullDayButton.isChecked() ? "1" : "2";
    }

    @Override
    public void clearForm() {
        // Called after a successful submit; the day-type choice is kept.
        reasonView.setText("");
        startDateView.setText("");
        endDateView.setText("");
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity to HomeScreen; the presenter reads userInfo from it and toggles
        // its events.
        return (HomeScreen) getActivity();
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
    public String getEndDate() {
        return endDateView.getText().toString();
    }

    @Override
    public void refreshAdapter() {
        // The first load may have failed before any adapter was set.
        if (recyclerView.getAdapter()==null) {
            setAdapter();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leave, container, false);
    }

    /**
     * Detaching keeps late network callbacks away from views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // rootView must be set before the presenter and any load, because messages are anchored to
        // it.
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        presenter = new LeavePresenter(this);
        setGUI(view);
        setupRefresh();
        // Items kept from an earlier view are shown again without a network call.
        if (leaveList.size() > 0) {
            setAdapter();
        } else {
            // Offline: only a message is shown, and the list stays empty until a pull-to-refresh.
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.loadLeaves();
            } else {
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }

    @Override
    public void setAdapter() {
        // Creates a new layout manager, adapter and divider on each call; used both for the first
        // load and when items already exist.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new LeaveAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public void setGUI(View rootView) {
        startDateView = rootView.findViewById(R.id.startDate);
        endDateView = rootView.findViewById(R.id.endDate);
        reasonView = rootView.findViewById(R.id.mReasonView);
        recyclerView = rootView.findViewById(R.id.mRecyclerView);
        normalProgressBar = rootView.findViewById(R.id.mProgressBar);
        loadingProgressBar = rootView.findViewById(R.id.mLoadingBar);
        refreshLayout = rootView.findViewById(R.id.swiperefersh);
        fullDayButton = rootView.findViewById(R.id.rbFullDay);
        halfDayButton = rootView.findViewById(R.id.rbHalfDay);


        rootView.findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View anchor;
                int message;

                // Checks run in order: both dates set, reason not blank after trimming, then
                // network. The first failing check picks the message shown at the end.
                if (startDateView.length() > 0 && endDateView.length() > 0) {
                    if (reasonView.length() > 0 && reasonView.getText().toString().trim().length() > 0) {
                        if (NetworkUtils.isNetworkAvailable(mContext)) {
                            AlertDialog.Builder alertDialogBuilder;
                            alertDialogBuilder = new AlertDialog.Builder(mContext);
                            alertDialogBuilder.setTitle(R.string.confirm_leave);
                            alertDialogBuilder.setIcon(UiUtils.getTintedDrawableFromColorRes(mContext, android.R.drawable.ic_dialog_alert, R.color.orange));
                            alertDialogBuilder.setMessage(R.string.do_you_want_apply_leave);
                            // On OK, the blocking loading dialog opens before submitting;
                            // LeavePresenter dismisses it when the request finishes.
                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    LoadingDialogHelper.show(mContext);
                                    presenter.applyLeave();
                                }
                            });

                            alertDialogBuilder.setNegativeButton("Cancel", null);
                            alertDialogBuilder.show();
                            // Valid input returns here, so no error message is shown.
                            return;
                        } else {
                            anchor = LeaveFragment.this.rootView;
                            message = R.string.internet;

                        }
                    } else {
                        anchor = LeaveFragment.this.rootView;
                        message = R.string.enter_your_reason;
                    }


                } else {
                    anchor = LeaveFragment.this.rootView;
                    message = R.string.select_startdate_and_enddate;

                }
                // Reached only when a check failed; each failing branch has set anchor and
                // message.
                MessageUtils.showMessage(anchor, message);
            }
        });

        // Both date fields share one picker listener, and both radio buttons share the manual
        // toggle.
        startDateView.setOnClickListener(dateClickListener);
        endDateView.setOnClickListener(dateClickListener);
        fullDayButton.setOnClickListener(halfDayToggleListener);
        halfDayButton.setOnClickListener(halfDayToggleListener);
    }

    @Override
    public ArrayList<ContactInfo> getLeaveList() {
        return leaveList;
    }
}
