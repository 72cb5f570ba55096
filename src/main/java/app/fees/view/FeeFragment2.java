/*
 * Shows a list of per-student fee rows for one class section and one month, acting as the
 * FeeListView that FeeDataLoader fills. onViewCreated creates the loader, which starts the month
 * request, selects the first cached class section, wires the views and makes the first load. Two
 * bottom sheets pick the class section or the month. Picking a different entry clears the rows,
 * redraws the list and reloads. Row actions place a guardian call, open an add-remark dialog whose
 * result goes to the loader's saveRemarks, or open the remark history. onDestroyView detaches the
 * loader.
 */
package app.fees.view;

import app.remarks.dialog.AddRemarkDialog;
import app.remarks.dialog.FeeRemarkListDialog;
import app.fragment.BaseFragment;
import app.fees.presenter.FeeDataLoader;
import app.fees.presenter.FeeListView;
import app.util.MessageUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.FeeStructureAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FeeFragment2 extends BaseFragment implements FeeListView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Stays null when the class-section cache is empty. getSelectedSpecification then substitutes
     * an empty Specification.
     */
    Specification selectedSpecification;
    /**
     * The loader receives this same list object and clears and refills it in place.
     */
    private ArrayList<HashMap<String, String>> studentRows = new ArrayList<>();
    private FeeStructureAdapter adapter;
    MyTextView filterView, classSectionView;
    /**
     * Both pickers share this one field, and each checks isShowing first, so only one sheet is
     * open at a time.
     */
    private BottomSheetDialog bottomSheet;
    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<String> months = new ArrayList<>();
    /**
     * Only selectedMonthIndex is initialised, to -1 meaning no month. selectedSpecIndex starts at
     * 0, which matches the first specification chosen in onViewCreated.
     */
    private int selectedSpecIndex, selectedMonthIndex = -1;
    private View rootView;
    private LayoutInflater inflater;
    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    /**
     * Created in onViewCreated and detached in onDestroyView.
     */
    private FeeDataLoader presenter;

    /**
     * Lists the cached class sections. Choosing a new one resets the month and reloads the rows.
     */
    private void showClassSectionDialog() {
        if (bottomSheet != null && bottomSheet.isShowing())
            return;

        View dialogView = inflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView reasonList = dialogView.findViewById(R.id.mBottomList);
        // This is the same cached list onViewCreated takes index 0 from, so positions line up with
        // selectedSpecIndex.
        ArrayList<Specification> classes = ClassSectionCache.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications();
        reasonList.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, classes));
        MyTextView cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != bottomSheet && bottomSheet.isShowing()) bottomSheet.dismiss();
            }
        });

        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != bottomSheet && bottomSheet.isShowing()) bottomSheet.dismiss();
                // When offline, the sheet closes and the selection stays unchanged, so choosing
                // the same entry later still counts as a change.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showToast(mContext, R.string.internet);
                    return;
                }

                // Choosing the current position again does nothing. A new class clears the month
                // index and its label, so the reload sends "" as the month.
                if (selectedSpecIndex != position) {
                    studentRows.clear();
                    // Redrawing now removes the old rows at once instead of after the reply.
                    refreshAdapter();
                    selectedMonthIndex = -1;
                    selectedSpecIndex = position;
                    selectedSpecification = classes.get(position);
                    classSectionView.setText(selectedSpecification.toString());
                    filterView.setText("");
                    onRefresh();
                }
            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(dialogView);
        bottomSheet.show();
    }

    private void showMonthDialog() {
        if (bottomSheet != null && bottomSheet.isShowing())
            return;

        View dialogView = inflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView reasonList = dialogView.findViewById(R.id.mBottomList);
        // Bound to the months list the loader fills, so the sheet shows the months received so
        // far.
        reasonList.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, months));
        MyTextView cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != bottomSheet && bottomSheet.isShowing()) bottomSheet.dismiss();
            }
        });

        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != bottomSheet && bottomSheet.isShowing()) bottomSheet.dismiss();
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showToast(mContext, R.string.internet);
                    return;
                }

                // Choosing the month already selected does nothing.
                if (selectedMonthIndex != position) {
                    studentRows.clear();
                    refreshAdapter();
                    selectedMonthIndex = position;
                    filterView.setText(months.get(position).toString());
                    onRefresh();
                }
            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(dialogView);
        bottomSheet.show();
    }

    /**
     * ACTION_CALL dials immediately and needs call permission, which callGuardian obtains first.
     * The resolveActivity check keeps devices with no dialer from failing on startActivity.
     */
    private void callNumber(String mobileNo) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + mobileNo));
        if (intent.resolveActivity(getHomeActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            MessageUtils.showSnackbar(getRootView(), "In your phone, Calling feature is not available.");
        }
    }

    @Override
    public ArrayList<HashMap<String, String>> getStudentRows() {
        return studentRows;
    }

    @Override
    public Specification getSelectedSpecification() {
        // Never returns null, so callers can read its fields without checking.
        return selectedSpecification == null ? new Specification() : selectedSpecification;
    }

    @Override
    public void refreshAdapter() {
        // The adapter is created in setGUI, so this is usable only after the view has been set up.
        adapter.notifyDataSetChanged();
    }

    @Override
    public ArrayList<String> getMonths() {
        return months;
    }

    @Override
    public String getSelectedMonth() {
        // Returns "" when no months have loaded or none is chosen. For example, index 1 in
        // ["Apr","May"] gives "May".
        if (months.size() > 0 && selectedMonthIndex > -1)
            return months.get(selectedMonthIndex);
        return "";
    }

    @Override
    public void callGuardian(final View view, final String mobileNo) {
        // The tapped view is dimmed and unclickable for 200 ms, so a quick second tap is not
        // handled.
        view.setAlpha(0.5f);
        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
                view.setClickable(true);
            }
        }, 200);

        // Calls right away when permission is already held, otherwise after it is granted
        if (getHomeActivity().checkCallPermissions(new BaseActivity.PermissionListener() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (granted) callNumber(mobileNo);
            }
        })) {
            callNumber(mobileNo);
        }
    }

    @Override
    public void showRemarkDialog(HashMap<String, String> data) {
        FragmentManager fm = getFragmentManager();
        // Any earlier copy with the same tag is removed first, so a single remark dialog is shown.
        Fragment prevDialog = fm.findFragmentByTag(AddRemarkDialog.class.getName());
        if (prevDialog != null) {
            fm.beginTransaction().remove(prevDialog).commit();
        }

        final AddRemarkDialog dialog = new AddRemarkDialog();
        dialog.setListener(new AddRemarkDialog.OnRemarkAddListener() {
            @Override
            public void onRemarkAdded(String sessionId, String mobileNo, String remarks) {
                // The loader posts the values and reports the server's message.
                presenter.saveRemarks(sessionId,mobileNo,remarks);
            }
        });
        Bundle bundle = new Bundle();
        // Falls back to f_mobile_no when m_mobile_no is five characters or shorter
        String mobileNo = data.get(data.get("m_mobile_no").length() > 5 ? "m_mobile_no" : "f_mobile_no");
        bundle.putString("mobile_no", mobileNo);
        bundle.putString("student_session_id", data.get("student_session_id"));
        bundle.putString("student_name", data.get("student_name"));
        dialog.setArguments(bundle);
        dialog.show(fm, AddRemarkDialog.class.getName());
    }

    @Override
    public void showHistoryDialog(HashMap<String, String> data) {
        FragmentManager fm = getFragmentManager();
        // Removing the previous dialog by tag keeps a single history dialog on screen.
        Fragment prevDialog = fm.findFragmentByTag(FeeRemarkListDialog.class.getName());
        if (prevDialog != null) {
            fm.beginTransaction().remove(prevDialog).commit();
        }

        FeeRemarkListDialog dialog = new FeeRemarkListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("student_session_id", data.get("student_session_id"));
        bundle.putString("student_name", data.get("student_name"));
        dialog.setArguments(bundle);
        dialog.show(fm, FeeRemarkListDialog.class.getName());
    }

    @Override
    public HomeScreen getHomeActivity() {
        // The host activity must be a HomeScreen, or this cast throws.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater is kept for building the bottom-sheet layouts later.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_teacher_fee, container, false);
    }

    @Override
    public void onDestroyView() {
        // Detaching first means loader callbacks that arrive after this point skip all view work.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // When online, the loader turns the spinner on. When offline, the spinner a pull gesture
        // may have started is stopped here.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadStudentFees();
        } else {
            swipeRefresh.setRefreshing(false);
            MessageUtils.showSnackbar(rootView, R.string.internet);
            // The empty state appears only when no rows are already shown.
            if (studentRows.size() < 1)
                setNoRecordVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Constructing the loader here starts the month request. Its callback only fills the
        // months list, so it does not depend on setGUI having run.
        presenter = new FeeDataLoader(this);
        // The first cached class section becomes the default when the cache has any.
        if (ClassSectionCache.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications().size() > 0)
            selectedSpecification = ClassSectionCache.getInstance(getHomeActivity().userInfo.getSpecification()).getSpecifications().get(0);
        // setGUI must run before onRefresh because loading uses the swipe layout and the adapter
        // it creates.
        setGUI(view);
        setPullToRefreshListener();
        if (NetworkUtils.isNetworkAvailable(mContext)) onRefresh();
        else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    /**
     * Builds a fresh adapter bound to this fragment each time it is called. setGUI calls it once.
     */
    public void setAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new FeeStructureAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    public void setGUI(View view) {
        swipeRefresh = view.findViewById(R.id.swiperefersh);
        emptyView = view.findViewById(R.id.llEmptyView);
        ((MyTextView) view.findViewById(R.id.tvNoRecord)).setText(R.string.fee_record_not_found);
        recyclerView = view.findViewById(R.id.updates);
        filterView = view.findViewById(R.id.tvFilter);
        classSectionView = view.findViewById(R.id.tvClassSection);
        // Shows the empty Specification's text when no class section is cached.
        classSectionView.setText(getSelectedSpecification().toString());
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is disabled for 150 ms so a double tap opens only one sheet.
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 150);
                // Pickers stay closed while a load is running.
                if (swipeRefresh.isRefreshing()) return;
                // Only these two views share the listener, so any id other than the class section
                // opens the month picker.
                if (view.getId() == R.id.tvClassSection)
                    showClassSectionDialog();
                else
                    showMonthDialog();
            }
        };
        classSectionView.setOnClickListener(listener);
        filterView.setOnClickListener(listener);
        setAdapter();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(this);
    }
}
