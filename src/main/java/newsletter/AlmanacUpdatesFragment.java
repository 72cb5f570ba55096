/*
 * Shows a paged list of news items of one type, with pull to refresh, scroll-triggered paging and
 * a create button. onViewCreated reads the type argument and builds a NewsLetterPresenter, whose
 * constructor sets up the adapter and starts the first load. From then on the presenter fills
 * newsList and reports back through the NewsLetterView setters. The loading flag and totalPage,
 * both set by the presenter, gate the swipe and scroll requests. detach at teardown stops late
 * replies from touching the views.
 */
package newsletter;

import app.fragment.BaseFragment;
import app.util.UiUtils;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.MessageUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.creation.CreateNewsLetter;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.adapters.MessageAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.DiaryRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class AlmanacUpdatesFragment extends BaseFragment implements NewsLetterView {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private NewsLetterPresenter presenter;
    private ProgressBar bottomLoader;
    private MyTextView noRecordText;
    private MessageAdapter adapter;
    private View rootView;
    private ArrayList<DiaryRequest> newsList = new ArrayList<>();
    private LinearLayout emptyView;
    /**
     * Used when no "type" argument is given; the request reads it through getType and setGUI uses
     * it to pick the empty-list text.
     */
    private int type = 23;
    /**
     * True while a presenter request is running; loadNews sets it at the start and clears it in
     * the reply, and the swipe and scroll guards check it.
     */
    private boolean loading = false;
    /**
     * Page count from the last reply; paging is allowed only once this exceeds 1.
     */
    private int totalPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("type")) {
            type = getArguments().getInt("type");
        }

        rootView = view;
        setGUI(view);
        // The presenter's constructor calls setGUI again, calls setAdapter and starts loading, so
        // rootView and type must already be set here.
        presenter = new NewsLetterPresenter(this);
        // The refresh listener is attached only once the presenter exists, because onSwipeRefresh
        // calls it.
        setPullToRefreshListener();
    }

    /**
     * While a request is running, the gesture is dropped and its spinner stopped. Otherwise the
     * spinner stays on through loadNews(false). The presenter clears newsList only while the
     * spinner shows, so the fresh page replaces the old one instead of being appended.
     */
    public void onSwipeRefresh() {
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                presenter.loadNews(false);
            } else {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Disabling and dimming for 70 ms swallows a double tap. The type is passed on only when it
     * came as an argument, not when the default is in use.
     */
    public void onCreateClick(final View view) {
        view.setClickable(false);
        view.setAlpha(0.5f);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);
                view.setClickable(true);
            }
        }, 70);

        if (NetworkUtils.isNetworkAvailable(mContext)) {
            Intent i = new Intent(mContext, CreateNewsLetter.class);
            if (getArguments() != null && getArguments().containsKey("type")) {
                i.putExtra("type", getArguments().getInt("type"));
            }
            startActivity(i);
        } else {
            MessageUtils.showToast(mContext, R.string.internet);
        }

    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setAdapter() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Needs a reported page count above 1 and no request in flight, so a load-more
                // never overlaps the first load or a refresh. The listener's page numbers are
                // unused, because the presenter pages from the last loaded item.
                if (totalPage > 1 && !isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadNews(true);
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    @Override
    public void setGUI(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        bottomLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(type == 1 ? R.string.no_notice_posted_today : R.string.no_news_latter_posted_today);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        // The create button is for the posters, the roles MessageAdapter shows the audience to.
        int role = getHomeScreen().userInfo.getRoleId();
        View createButton = view.findViewById(R.id.ivCreate);
        createButton.setVisibility(role != 4 && role != 5 ? View.VISIBLE : View.GONE);
        UiUtils.showWords(view);
        createButton.setOnClickListener(this::onCreateClick);
    }

    @Override
    public ArrayList<DiaryRequest> getNewsList() {
        return newsList;
    }

    @Override
    public void openAttachments(DiaryRequest request) {
        // Items without attachments open nothing; otherwise the whole attachment list goes to the
        // viewer as the "images" extra.
        if (request.attachments.size() > 0) {
            startActivity(new Intent(mContext, ShowAttachments.class).putExtra("images", request.attachments));
        }
    }

    @Override
    public HomeScreen getHomeScreen() {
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

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomLoader() {
        bottomLoader.setVisibility(View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public void notityChangedAdapter() {
        // Rebinds every row; the presenter calls it after clearing or adding items.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void onDestroyView() {
        // presenter is still null if onViewCreated never ran. detach makes any pending reply
        // return at its null check. The call in onDestroy sets the same field to null again.
        if (presenter != null) presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }
}
