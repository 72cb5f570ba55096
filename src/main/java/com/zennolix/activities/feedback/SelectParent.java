/*
 * Lets the user pick a parent from a searchable list scoped to one class section, then opens
 * ReplyFeedback for that parent. The activity serves as the ChatUserView of a ChatUserPresenter,
 * which fills allParents and filteredParents for the section read back through getClassSectionId.
 * Sections come from ClassSectionCache: role 4 builds them from the session's own specification,
 * while other roles use the cached list or fetch it from the server when it is empty. A search box
 * narrows allParents into filteredParents, a bottom sheet switches section and reloads, and a
 * RESULT_OK from any reply is handed back when the user leaves.
 */
package com.zennolix.activities.feedback;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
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

public class SelectParent extends BaseActivity implements ChatUserView
{
    public ArrayList<ChatUser> allParents = new ArrayList<>();
    private ChatUserPresenter presenter;

    private CoordinatorLayout rootLayout;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ChatUserAdapter adapter;
    private UserPreferences session;
    private Specification selectedSpecification;
    private BottomSheetDialog bottomSheet;
    /**
     * Row last chosen in the section sheet; it starts at 0, so picking the first row again does
     * not reload.
     */
    private int selectedIndex;
    private ArrayList<Specification> specifications = new ArrayList<>();
    private MyTextView filterView;
    public ArrayList<ChatUser> filteredParents = new ArrayList<>();
    /**
     * Latched true once ReplyFeedback returns RESULT_OK; later replies cannot set it back to
     * false.
     */
    boolean resultOk = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_parent);
        session = UserPreferences.getInstance(mContext);
        rootLayout = findViewById(R.id.root);
        presenter = new ChatUserPresenter(this);

        // Every role other than 4 takes the cache or server path; role 4 builds its sections from
        // its own session data in the branch below.
        if (session.getRoleId() != 4)
        {
            final ClassSectionCache tempCache = ClassSectionCache.getInstance("[]", true);
            specifications.addAll(tempCache.getSpecifications());
            selectedSpecification = tempCache.getCurrentSpecification();
            if (specifications.size() < 1)
            {
                // Sections are only fetched when the cache yields none. setGUI and setAdapter then
                // run only inside this callback, so the views stay unset until it succeeds.
                ApiRequest.getClassSections(mContext, session.getSchoolCode(), 1000, (success, response) -> {
                    if (success)
                    {
                        ClassSectionCache.reset();
                        final ClassSectionCache staffClassSectionCache = ClassSectionCache.getInstance((String)response,true);
                        specifications.addAll(staffClassSectionCache.getSpecifications());
                        // On success the first section becomes the selection, the UI is built and
                        // users are loaded, and the return skips the finish below. An empty
                        // response or a failed request shows a snackbar and closes the screen.
                        if (specifications.size() >= 1)
                        {
                            setGUI();
                            setAdapter();
                            selectedSpecification = specifications.get(0);
                            filterView.setText(selectedSpecification.toString());
                            presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
                            return;
                        }
                        else
                            MessageUtils.showSnackbar(rootLayout, "Class section list not found");
                    }
                    else MessageUtils.showSnackbar(rootLayout, R.string.internet_error);
                    finish();
                });
            }
            else
            {
                setGUI();
                setAdapter();
                filterView.setText(selectedSpecification.toString());
                // The list type comes from the "type" extra, defaulting to 5; every load in this
                // class uses the same extra and default.
                presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
            }
        }
        else
        {
            // Role 4 builds the cache from the session's specification and closes the screen when
            // it yields no class.
            final ClassSectionCache myCache = ClassSectionCache.getInstance(session.getSpecification());
            specifications.addAll(myCache.getSpecifications());
            if (specifications.size() < 1)
            {
                MessageUtils.showSnackbar(rootLayout, "You have not subscribed with any class");
                finish();
                return;
            }
            selectedSpecification = specifications.get(0);
            setGUI();
            setAdapter();

            filterView.setText(selectedSpecification.toString());
            presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
        }
    }

    private void setGUI()
    {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_parent);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        findViewById(R.id.cvSearch).setVisibility(View.VISIBLE);
        swipeRefresh = findViewById(R.id.swiperefersh);
        swipeRefresh.setEnabled(false);
        filterView = findViewById(R.id.tvFilter);
        filterView.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.updates);
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.size_10), 0, 0);
        final EditText searchInput = findViewById(R.id.edtSearch);
        searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.ic_search), null);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Rebuilt from allParents on every edit rather than narrowed, so deleting
                // characters widens the results again.
                filteredParents.clear();
                String query = searchInput.getText().toString().trim();
                if(query.length() > 0){
                    for (ChatUser chatUserItem : allParents)
                    {
                        // Matching is a case-insensitive prefix test on name or info: the query
                        // "ra" keeps a parent named "Rahul" and one whose info starts with "Ra".
                        // An empty or blank query restores the full list.
                        if (chatUserItem.name.toLowerCase().startsWith(query.toLowerCase()) ||
                                chatUserItem.info.toLowerCase().startsWith(query.toLowerCase())) filteredParents.add(chatUserItem);
                    }
                }
                else filteredParents.addAll(allParents);
                adapter.notifyDataSetChanged();
            }
        });

        filterView.setOnClickListener(view -> showClassPicker());
    }

    @Override
    public UserPreferences getSession() {
        return session;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return rootLayout;
    }

    @Override
    public void onChatUserSelected(ChatUser chatUserObj) {
        // ReplyFeedback reads the user from the "ChatUser" extra; the request code lets
        // onActivityResult recognise its result.
        startActivityForResult(new Intent(mContext, ReplyFeedback.class).putExtra("ChatUser", chatUserObj), ACTION_REQUEST_CHAT);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public ChatUserAdapter getChatAdapter() {
        return adapter;
    }

    @Override
    public void setLoading(boolean isLoading)
    {
        swipeRefresh.setRefreshing(isLoading);
    }

    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatUserAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public ArrayList<ChatUser> getUserList() {
        return allParents;
    }

    @Override
    public int getClassSectionId() {
        // Returns the class level of the selected section, so selectedSpecification has to be set
        // before the presenter loads.
        return selectedSpecification.getClassLevel();
    }

    @Override
    public ArrayList<ChatUser> getFilteredUserList() {
        return filteredParents;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes and non-OK results leave the flag unchanged.
        if (requestCode == ACTION_REQUEST_CHAT && resultCode == Activity.RESULT_OK) resultOk = true;
    }

    @Override
    public void onBackPressed() {
        if (resultOk) setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    private void showClassPicker()
    {
        // Guards against stacking a second sheet and does nothing when there are no sections.
        if (bottomSheet != null && bottomSheet.isShowing()) return;
        if (specifications.size() == 0) return;

        View bottomSheetView = LayoutInflater.from(mContext).inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = bottomSheetView.findViewById(R.id.mBottomList);
        // ArrayAdapter shows each Specification's toString, the same text written into filterView.
        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, specifications));

        MyTextView cancelView = bottomSheetView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(v ->
        {
            if (bottomSheet != null && bottomSheet.isShowing()) bottomSheet.dismiss();
        });

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            // The sheet closes before the network check, so an offline tap just shows a toast and
            // keeps the current section.
            if (bottomSheet != null && bottomSheet.isShowing()) bottomSheet.dismiss();
            if(!NetworkUtils.isNetworkAvailable(mContext))
            {
                MessageUtils.showToast(mContext, R.string.internet);
                return;
            }
            // Picking the section already shown changes nothing and skips the reload.
            if (selectedIndex != position)
            {
                selectedIndex = position;
                selectedSpecification = specifications.get(selectedIndex);
                filterView.setText(selectedSpecification.toString());
                // The presenter only appends, so the previous class's parents are cleared first.
                allParents.clear();
                filteredParents.clear();
                presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }
}
