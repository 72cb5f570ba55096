/*
 * Provides a screen for writing notifications and viewing earlier ones as a chat-like list shown
 * through NoticeAdapter. Sending and loading are handed to NotificationPresenter, which reads and
 * updates the screen through the NotificationView methods implemented here. A message is only sent
 * when its trimmed text is not empty. For role id 100 with more than one cached school, a bottom
 * sheet picks the target schools first. Older entries load when the list is scrolled to its top
 * while more than one page exists, and the presenter is detached in onDestroy.
 */
package com.zennolix.CEOLogin.create_notification;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.NoticeAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AlmanacDetail;
import com.zennolix.models.School;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class CreateNotification extends BaseActivity implements NotificationView {

    /**
     * Shared with the presenter through getItems. New sends are appended at the end, and loaded
     * entries are added through ActivityParser.prependActivities.
     */
    public ArrayList<AlmanacDetail> items = new ArrayList<>();
    NotificationPresenter presenter;
    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView sendButton;
    private MyEditText messageInput;
    private BottomSheetDialog schoolDialog;
    private NoticeAdapter adapter;

    /**
     * Set from the server's no_of_pages. Loading older entries on scroll is only tried while this
     * is greater than 1.
     */
    private int totalPage = 0;
    /**
     * Time of the last programmatic scroll. Scroll events within 100 ms of it do not start another
     * load, which keeps the jump after a load from triggering the next one.
     */
    long lastScrollTime = System.currentTimeMillis();

    private void setGUI() {
        rootLayout = (CoordinatorLayout) findViewById(R.id.root);

        toolbar = findViewById(R.id.toolbar);
        // For role id 100 the title is the school selected in SchoolCache, and for other roles it
        // is the user's own school name.
        toolbar.setTitle(userInfo.getRoleId() == 100 ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolName : userInfo.getSchoolName());
        if (Build.VERSION.SDK_INT >= 21)
            toolbar.setElevation(sizes.scalePixels(20));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.mRecyclerView);
        progressBar = findViewById(R.id.mProgressBar);
        sendButton = findViewById(R.id.ivSend);
        messageInput = findViewById(R.id.edtMsg);

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text leaves the send button at half opacity and not clickable.
                if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0) {
                    sendButton.setAlpha(1f);
                    sendButton.setClickable(true);
                } else {
                    sendButton.setAlpha(.5f);
                    sendButton.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Blocks repeated taps for 100 ms.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 100);

                if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0) {

                    // Several schools: let the user choose the targets first
                    if (userInfo.getRoleId() == 100 && SchoolCache.getInstance(userInfo).getSchoolCount() > 1) {
                        showSchoolDialog();
                    } else if (NetworkUtils.isNetworkAvailable(mContext)) {
                        ArrayList<Integer> selectedIds = new ArrayList<>();
                        // With a single target, the stored selected index is the only entry in the
                        // list handed to the presenter.
                        selectedIds.add(userInfo.getSelectedIndex());
                        presenter.sendToSchools(selectedIds);
                    } else {
                        MessageUtils.showMessage(rootLayout, R.string.internet);
                    }

                }
            }
        });
    }

    /**
     * Builds a new bottom sheet each time it opens, unless one is already showing. selectedIds
     * holds list positions in SchoolCache.getSchools, starts with the stored selected index, and
     * is passed to the presenter as it stands.
     */
    public void showSchoolDialog() {
        if (schoolDialog != null && schoolDialog.isShowing())
            return;

        final ArrayList<Integer> selectedIds = new ArrayList<>();
        selectedIds.add(userInfo.getSelectedIndex());

        View dialogLayout = getLayoutInflater().inflate(R.layout.mmulti_school_selection_bottomsheet, null);
        ListView listView = dialogLayout.findViewById(R.id.mBottomList);
        final ArrayAdapter<School> schoolAdapter = new ArrayAdapter<School>(mContext, R.layout.bottomsheet_list_row, SchoolCache.getInstance(userInfo).getSchools()) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View rootView = super.getView(position, convertView, parent);
                // Selected rows use the gray divider colour and the others use white. Because of
                // this, every toggle below calls notifyDataSetChanged.
                rootView.setBackgroundColor(selectedIds.contains(position) ? ContextCompat.getColor(mContext, R.color.gray_divider) : Color.WHITE);
                return rootView;
            }
        };
        listView.setAdapter(schoolAdapter);

        ((MyTextView) dialogLayout.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((schoolDialog != null && schoolDialog.isShowing()))
                    schoolDialog.dismiss();
            }
        });

        dialogLayout.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    // Done stays disabled after a send. Each opening of the sheet inflates a new
                    // layout with a fresh button.
                    v.setClickable(false);
                    if ((schoolDialog != null && schoolDialog.isShowing()))
                        schoolDialog.dismiss();

                    presenter.sendToSchools(selectedIds);
                } else {
                    MessageUtils.showToast(mContext, R.string.internet);
                }

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedIds.contains(position)) {
                    // At least one school stays selected
                    if (selectedIds.size() == 1)
                        return;
                    // The cast to Integer makes remove delete the value rather than the element at
                    // that index. For example, with [3, 0], tapping position 0 removes the value 0
                    // and leaves [3]. The size check above keeps at least one school selected.
                    selectedIds.remove((Integer) position);
                } else {
                    selectedIds.add(position);
                }
                schoolAdapter.notifyDataSetChanged();

            }
        });

        schoolDialog = new BottomSheetDialog(mContext);
        schoolDialog.setContentView(dialogLayout);
        schoolDialog.show();
    }


    @Override
    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void resendItem(AlmanacDetail item) {
        // A resend goes through the presenter, which restarts the item from its first selected
        // school.
        presenter.send(item);
    }

    @Override
    public void scrollToItem(final int position) {
        // Records the time so the scroll listener ignores the scroll events this jump produces.
        lastScrollTime = System.currentTimeMillis();
        if (items.size() > 0)
            recyclerView.scrollToPosition(position);
    }

    @Override
    public ArrayList<AlmanacDetail> getItems() {
        return items;
    }

    @Override
    public CoordinatorLayout getRootLayout() {
        return rootLayout;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getDescription() {
        return messageInput.getText().toString();
    }

    @Override
    public UserPreferences getUserInfo() {
        return userInfo;
    }

    @Override
    public void notifyItemChangedAt(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_notification);

        presenter = new NotificationPresenter(this);

        setGUI();
        setAdapter();

        // A new instance starts with an empty list and loads the first page only when the network
        // is available.
        if (items.size() < 1) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.loadActivities(false);
            } else {
                MessageUtils.showMessage(rootLayout, R.string.internet);
            }
        }

    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void clearInput() {
        messageInput.setText("");
    }

    @Override
    public int getLastPosition() {
        // Returns the number of laid-out child views minus one. The presenter adds the count of
        // newly loaded entries to this value to pick the scroll target.
        return recyclerView.getChildCount() - 1;
    }

    @Override
    public void scrollToLast() {
        if (items.size() > 0)
            recyclerView.scrollToPosition(items.size() - 1);
    }

    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NoticeAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, it scrolls to the newest entry after 100
                // ms.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToLast();
                        }
                    }, 100);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the top loads older entries
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && totalPage > 1 && progressBar.getVisibility() == View.GONE && Math.abs(System.currentTimeMillis() - lastScrollTime) > 100) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadActivities(true);
                    } else {
                        MessageUtils.showMessage(rootLayout, R.string.internet);
                    }
                }
            }
        });

    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
