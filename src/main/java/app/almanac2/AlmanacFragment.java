/*
 * Shows a paged, pull-to-refresh list of Almanac entries with an optional single-date filter.
 * ActivityPresenterImpl is built in onViewCreated with this fragment as its ActivityView and
 * drives loading: it fills the shared almanacList through getAlmanacList, reports the page count
 * through setTotalPage and toggles the loading flag, while the fragment redraws the adapter.
 * Swipe, date pick and filter clear all reload through onSwipeRefresh, which passes selectedDate
 * to loadSpecialActivities. Scrolling to the end asks for further pages when more than one page
 * exists. Tapping an entry opens the details screen, and entries whose order is 0 get their order
 * and read status updated.
 */
package app.almanac2;

import app.activity.ActivityPresenter;
import app.activity.ActivityPresenterImpl;
import app.activity.ActivityView;
import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.MessageUtils;
import app.util.UiUtils;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlmanacFragment extends BaseFragment implements ActivityView {

    private RecyclerView recyclerView;
    private View rootView;
    private AlmanacAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    /**
     * Owned by the fragment but filled by the presenter through getAlmanacList. Every clear or
     * refill must be followed by notifyDataSetChanged, as both filter handlers do.
     */
    private ArrayList<Almanac> almanacList = new ArrayList<>();
    private ActivityPresenter presenter;
    /**
     * Set by the presenter through setLoading. While true, onSwipeRefresh and load-more drop their
     * requests, so only one request runs at a time.
     */
    private boolean loading = false;
    /**
     * Page count reported by the presenter. Load-more fires only when this exceeds 1, so with 0 or
     * 1 pages scrolling to the end requests nothing.
     */
    private int totalPage = 0;
    private LinearLayout emptyView;
    private MyTextView  filterText;
    private ImageView clearFilterIcon;
    private DatePickerDialog datePickerDialog;
    /**
     * An empty string means no date filter. Otherwise it holds the date built in the picker
     * followed by " 00:00:00", and it is sent with every refresh.
     */
    private String selectedDate = "";
    private MyTextView noRecordText;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    /**
     * Closes any open picker and shows a fresh one that defaults to today. The chosen date becomes
     * the filter, and the list is cleared and reloaded from the first page.
     */
    public void showDatePicker() {
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int defYear = calendar.get(Calendar.YEAR);
        int defMonth = calendar.get(Calendar.MONTH);
        int defDay = calendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added first. Month and day are then
                // padded to two digits: month index 2 and day 5 give "03" and "05".
                month = month + 1;
                String mon = month > 9 ? month + "" : "0" + month;
                String day = dayOfMonth > 9 ? dayOfMonth + "" : "0" + dayOfMonth;
                selectedDate = year + "-" + mon + "-" + day + " 00:00:00";
                filterText.setText(year + "-" + mon + "-" + day);
                // Old results are dropped and the list is redrawn before the reload, so entries
                // from the previous filter do not stay on screen while the request runs.
                clearData();
                adapter.notifyDataSetChanged();
                clearFilterIcon.setVisibility(View.VISIBLE);
                UiUtils.showWords((View) clearFilterIcon.getParent());
                // Removes the calendar icon while a filter is active. The clear handler puts it
                // back.
                filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                onSwipeRefresh();
            }
        }, defYear, defMonth, defDay);
        datePickerDialog.show();

        // Earliest selectable date is January 1st of the previous year
        calendar.set(defYear-1, Calendar.JANUARY, 1);
        // The minimum date is applied after show(). The same calendar is reused here only to build
        // that timestamp.
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // The presenter is created for each new view. setPullToRefreshListener needs
        // swipeRefreshLayout, which only setGUI assigns, so setGUI must have run by this point.
        presenter = new ActivityPresenterImpl(this, 6);
        setPullToRefreshListener();
    }

    @Override
    public void showBottomLoader() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomLoader() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new AlmanacAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);

        // The listener shares the layout manager set above and calls onLoadMore when the list
        // nears its end.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Further pages are requested only when more than one page exists and no request
                // is in flight. Offline, a connectivity message is shown instead. The true flag
                // and empty string are passed to the presenter unchanged.
                if (totalPage > 1) {
                    if (!isLoading()) {
                        if (NetworkUtils.isNetworkAvailable(mContext)) {
                            presenter.loadSpecialActivities(true, "");
                        } else {
                            MessageUtils.showMessage(rootView, R.string.internet);
                        }
                    }
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacList;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        progressBar = view.findViewById(R.id.downLoader);

        noRecordText =  view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.no_event_planned);
        emptyView = view.findViewById(R.id.llEmptyView);
        filterText = view.findViewById(R.id.tvFilter);
        // A calendar icon on the right marks the filter as unset. The date handler removes it and
        // the clear handler restores it.
        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);
        clearFilterIcon = view.findViewById(R.id.ivClose);
        clearFilterIcon.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.cross_icon, android.R.color.white));

        filterText.setVisibility(View.VISIBLE);
        filterText.setText("");
        filterText.setHint("Filter by date (optional)");

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        clearFilterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Briefly block clicks to avoid double taps
                filterText.setClickable(false);
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterText.setClickable(true);
                        v.setClickable(true);
                    }
                }, 150);

                // Returns to the unfiltered state: empty date, empty text, cleared list, hidden
                // clear icon and restored calendar icon. It then reloads through onSwipeRefresh.
                selectedDate = "";
                filterText.setText("");
                clearData();
                adapter.notifyDataSetChanged();
                clearFilterIcon.setVisibility(View.GONE);
                UiUtils.showWords((View) clearFilterIcon.getParent());
                filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);
                onSwipeRefresh();
            }
        });

    }

    /**
     * Only empties the backing list. Callers must notify the adapter themselves.
     */
    public void clearData(){
        almanacList.clear();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void setTotalPage(int pageCount) {
        totalPage = pageCount;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity. callActivityDetail reads userInfo from it, so the fragment must
        // be attached to a HomeScreen.
        return (HomeScreen) getActivity();
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    /**
     * Single reload path for the first page (false flag) with the current date filter. When a
     * request is already running or the network is down, the spinner is stopped at once, so it
     * never stays on without a request behind it.
     */
    public void onSwipeRefresh() {
        if(!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadSpecialActivities(false, selectedDate);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void callActivityDetail(final Almanac almanac) {
        // DetailsScreen receives the entry serialized under the "almanac" key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivity(new Intent(mContext, DetailsScreen.class).putExtras(bundle));

        // For an entry with order 0, updateReadStatus is sent with the entry's log id. After 200
        // ms, posted on swipeRefreshLayout so it runs on the main thread, the local entry is set
        // to order 1 and the list is redrawn.
        if(almanac.getOrder() == 0) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    almanac.setOrder(1);
                    notityChangedAdapter();
                }
            }, 200);
            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, almanac.getLogId());
        }

    }
}
