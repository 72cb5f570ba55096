/*
 * Shows the gallery as a two-column grid with pull-to-refresh and drives loading through
 * AlmanacUpdatesPresenterImpl. onViewCreated creates the presenter, binds the views and the
 * adapter, then loads if the network is available. The presenter writes into this fragment's
 * gallery list and calls back to redraw, toggle the spinner, dialog and empty view, and open
 * ShowImages. The refreshing flag, set by showRefreshing and cleared by hideRefreshing, lets
 * onRefresh skip a new load while one is running. onDestroyView and onDestroy both detach the
 * presenter from this view.
 */
package app.core.fragment.updates;

import almanac.updates.mvp.AlmanacUpdatesPresenter;
import almanac.updates.mvp.AlmanacUpdatesPresenterImpl;
import almanac.updates.mvp.AlmanacUpdatesView;

import app.fragment.BaseFragment;
import app.util.GridSpacingDecoration;
import app.util.MessageUtils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.adapters.GalleryAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AlmanacUpdatesFragment extends BaseFragment implements AlmanacUpdatesView,
        SwipeRefreshLayout.OnRefreshListener{

    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private MyTextView noRecordText;
    private ProgressDialog progressDialog;
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private AlmanacUpdatesPresenter presenter;
    /**
     * True while a gallery request is in flight; only onRefresh reads it.
     */
    private boolean refreshing = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        presenter = new AlmanacUpdatesPresenterImpl(this);

        // Both must run before loadGallery, because showRefreshing uses swipeRefreshLayout and the
        // replies redraw through the adapter.
        setGUI(view);
        setAdapter();

        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadGallery();
        } else {
            // At an offline start the empty view is shown at once, because no request will run to
            // set it.
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    public void setAdapter() {
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        adapter = new GalleryAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.size_10);
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, spacingInPixels, true, 0));
        recyclerView.setAdapter(adapter);
    }

    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        noRecordText = view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.no_images_posted_for_gallery);
        emptyView = view.findViewById(R.id.llEmptyView);

        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        swipeRefreshLayout.setOnRefreshListener(this);

        progressDialog = new ProgressDialog(mContext);
        // Not cancelable, so the dialog stays until hideProgress cancels it after an event's
        // images have loaded.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading.......");
    }

    @Override
    public void onRefresh() {
        // A pull while a load is in flight sends no new request and only stops the spinner.
        if (!refreshing) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.loadGallery();
            } else {
                // SwipeRefreshLayout starts its own spinner on a pull, so the spinner must be
                // stopped here when no request is sent.
                hideRefreshing();
                MessageUtils.showToast(mContext, R.string.internet);
            }
        } else {
            hideRefreshing();
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void notifyDataChanged() {
        // Guarded because the adapter exists only once setAdapter has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public HomeScreen getHomeScreen() {
        // The cast requires that the fragment is hosted by HomeScreen, whose user info the
        // presenter reads for the session id, role and school code.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void showRefreshing() {
        refreshing = true;
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideRefreshing() {
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void openEvent(HashMap<String, String> event) {
        // Requests the images for this event's event_id; the result comes back through
        // openGallery.
        presenter.loadEventImages(event.get("event_id"));
    }

    @Override
    public void openGallery(ArrayList<HashMap<String, String>> gallery) {
        Bundle args = new Bundle();
        // ArrayList and HashMap are Serializable, so the whole image list travels in the intent
        // under "gallery", and sharing is enabled for the viewer.
        args.putSerializable("gallery", gallery);
        startActivity(new Intent(mContext, ShowImages.class)
                .putExtras(args)
                .putExtra("allow_sharing", true));
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    public void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public ArrayList<HashMap<String, String>> getGallery() {
        // Returns the field itself, so the presenter's clear and add calls change this fragment's
        // list directly.
        return gallery;
    }

    /**
     * Backing list for the grid; the presenter refills it on each successful gallery load.
     */
    private ArrayList<HashMap<String, String>> gallery = new ArrayList<>();

    @Override
    public void onDestroy() {
        // Also called by onDestroyView, so here it only sets the presenter's view to null a second
        // time.
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching when the view goes away makes late replies skip UI calls on views that no
        // longer exist.
        presenter.onDestroy();
        super.onDestroyView();
    }
}
