/*
 * Shows the chat users of one type, optionally filtered by class, in a pull-to-refresh list, and
 * hands loading to a ChatUserLoader that calls back through the ChatUserListView methods. Views
 * are built first and a refresh follows. Each refresh asks the loader, which reads the user type
 * and class id from here, then refills chatUsers in place and notifies the adapter. A bottom sheet
 * of classes, headed by an All Class entry, changes the filter and reloads. An OK result from the
 * reply or parent-selection screen also reloads. Destroying the view detaches the loader so late
 * responses are dropped.
 */
package com.zennolix.activities.feedback;

import app.fragment.BaseFragment;
import app.util.UiUtils;
import app.util.DividerDecoration;
import app.util.MessageUtils;
import app.prefs.UserPreferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.ChatUserAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ChatUser;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class ChatUserListFragment extends BaseFragment implements ChatUserListView, SwipeRefreshLayout.OnRefreshListener {
    private LinearLayout emptyView;
    private ChatUserAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private BottomSheetDialog classSheet;

    private ChatUserLoader presenter;
    private View rootView;
    private TextView filterText;
    /**
     * Only ever cleared and refilled, never replaced, so the reference handed out by getChatUsers
     * stays valid across refreshes.
     */
    private ArrayList<ChatUser> chatUsers = new ArrayList<>();

    private ArrayList<Specification> classes;
    /**
     * Starts at 0, the position of the All Class entry, so picking All Class first does not
     * trigger a reload.
     */
    private int selectedIndex = 0;
    /**
     * Null means no class filter, and getClassId then reports 0.
     */
    private Specification selectedClass;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        presenter = new ChatUserLoader(this);
        // The views must exist before onRefresh, which uses swipeRefresh and lets the loader read
        // getClassId, 0 at first since no class is selected.
        setupViews();
        onRefresh();
    }

    @Override
    public void onDestroyView() {
        // The loader checks for a null view before touching it, so detaching keeps a response that
        // arrives after the view is gone from calling back into this fragment.
        presenter.detach();
        super.onDestroyView();
    }

    private void setupViews() {
        RecyclerView mRecyclerView = rootView.findViewById(R.id.updates);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        adapter = new ChatUserAdapter(this);
        mRecyclerView.setAdapter(adapter);
        swipeRefresh = rootView.findViewById(R.id.swiperefersh);
        swipeRefresh.setOnRefreshListener(this);
        emptyView = rootView.findViewById(R.id.llEmptyView);

        ImageView ivCreate = rootView.findViewById(R.id.ivCreate);
        ivCreate.setVisibility(View.VISIBLE);
        UiUtils.showWords(rootView);
        ivCreate.setOnClickListener(v -> {
            // Disabling the button for 150 ms keeps a quick double tap from launching SelectParent
            // twice.
            v.setClickable(false);
            v.setAlpha(0.5f);
            v.postDelayed(() -> {
                v.setClickable(true);
                v.setAlpha(1.0f);
            }, 150);
            // The OK result arrives in onActivityResult, which reloads the list.
            startActivityForResult(new Intent(mContext, SelectParent.class)
                    .putExtra("type", getUserType()), BaseActivity.ACTION_SELECT_PARENT);
        });
        MyTextView tvNoRecord = rootView.findViewById(R.id.tvNoRecord);
        tvNoRecord.setText(R.string.user_list_not_found);
        filterText = rootView.findViewById(R.id.tvFilter);
        filterText.setText(R.string.all_class);
        UserPreferences userPreferences = UserPreferences.getInstance(mContext);
        // Role 4 builds classes from the user's own stored specification. Every other role uses
        // the cached class-section list and fetches it from the server when that list is empty.
        if (userPreferences.getRoleId() == 4) {
            classes = ClassSectionCache.getInstance(userPreferences.getSpecification()).getSpecifications();
            addAllClassOption();
        } else {
            classes = ClassSectionCache.getInstance("[]", true).getSpecifications();
            if (classes.size() < 1) {
                // Asynchronous: until this responds, classes stays the empty cached list. On
                // failure it stays empty, with no All Class entry.
                ApiRequest.getClassSections(mContext, userPreferences.getSchoolCode(), 1000, new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object response) {
                        if (!success) {
                            return;
                        }
                        // The cache is reset first so getInstance builds it from the fresh
                        // response.
                        ClassSectionCache.reset();
                        ClassSectionCache classSectionCache = ClassSectionCache.getInstance((String) response, true);
                        classes = classSectionCache.getSpecifications();
                        addAllClassOption();
                    }
                });
            } else {
                addAllClassOption();
            }
        }
        filterText.setVisibility(View.VISIBLE);
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassSheet();
            }
        });
    }

    // Class level -1 marks the "All Class" entry, which applies no class filter
    private void addAllClassOption() {
        // Into this screen's own copy: the cached list is shared with every other screen.
        classes = new ArrayList<>(classes);
        Specification className = new Specification();
        className.setClassLevel(-1);
        className.setClassName("All Class");
        classes.add(0, className);
    }

    public void showClassSheet() {
        // Ignores the tap while a sheet is already open, so only one sheet shows at a time.
        if (classSheet != null && classSheet.isShowing())
            return;
        View dialogView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView mBottomList = dialogView.findViewById(R.id.mBottomList);
        // Each row shows the Specification's toString, the same text copied into filterText on
        // selection.
        mBottomList.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, classes));
        MyTextView cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (classSheet != null && classSheet.isShowing()) {
                    classSheet.dismiss();
                }
            }
        });
        mBottomList.setOnItemClickListener((parent, view, position, id) -> {
            if (classSheet != null && classSheet.isShowing()) {
                classSheet.dismiss();
            }
            // Picking the current row again does nothing. For example, position 0 at start equals
            // selectedIndex 0.
            if (selectedIndex != position) {
                selectedIndex = position;
                selectedClass = classes.get(selectedIndex);
                // The label is set before the All Class entry is turned into null, because
                // toString needs the object.
                filterText.setText(selectedClass.toString());
                // Example: picking position 0, whose level is -1, leaves selectedClass null, so
                // getClassId sends 0.
                if (selectedClass.getClassLevel() == -1) {
                    selectedClass = null;
                }
                // Emptying the list at once keeps the previous class's users off screen while the
                // new load runs.
                chatUsers.clear();
                adapter.notifyDataSetChanged();
                onRefresh();
            }
        });
        classSheet = new BottomSheetDialog(mContext);
        classSheet.setContentView(dialogView);
        classSheet.show();
    }

    @Override
    public void onRefresh() {
        // When offline, this stops any spinner a swipe started and shows a message instead of
        // loading.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            swipeRefresh.setRefreshing(true);
            presenter.loadChatUsers();
        } else {
            swipeRefresh.setRefreshing(false);
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    @Override
    public UserPreferences getSession() {
        // Looked up afresh on each call. The loader passes it with every request.
        return UserPreferences.getInstance(mContext);
    }

    @Override
    public ArrayList<ChatUser> getChatUsers() {
        return chatUsers;
    }

    @Override
    public int getUserType() {
        // Needs arguments holding an int "type", and Bundle.getInt gives 0 when the key is absent.
        // The loader parses type 5 as parents and any other value as staff.
        return getArguments().getInt("type");
    }

    @Override
    public void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void openReply(ChatUser chatUser) {
        getActivity().startActivityForResult(new Intent(mContext, ReplyFeedback.class)
                .putExtra("ChatUser", chatUser), BaseActivity.ACTION_REQUEST_CHAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results leave the list as it is.
        if ((requestCode == BaseActivity.ACTION_REQUEST_CHAT || requestCode == BaseActivity.ACTION_SELECT_PARENT) && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    @Override
    public int getClassId() {
        // The loader uses this value both as the request filter and to drop a repeat call for the
        // class already loading.
        return selectedClass == null ? 0 : selectedClass.getClassLevel();
    }

    @Override
    public ChatUserAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View getRootView() {
        return rootView;
    }
}
