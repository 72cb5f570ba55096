/*
 * Lists syllabus entries in a RecyclerView and opens a tapped one as a PDF. The fragment is the
 * SyllabusView for SyllabusPresenterImpl. onViewCreated saves the root view and then builds the
 * presenter, whose constructor calls back into setGUI and setAdapter before loading. The item list
 * is owned here; the presenter fills it and then calls notityChangedAdapter and
 * setNoRecordVisibility.
 */
package app.syllabus;

import app.fragment.BaseFragment;
import app.syllabus.presenter.Presenter;
import app.syllabus.presenter.SyllabusPresenterImpl;
import app.syllabus.presenter.SyllabusView;
import app.util.DividerDecoration;
import app.util.FileUtils;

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

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.SyllabusAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.CodeLabel;

import java.util.ArrayList;

public class SyllabusFragment extends BaseFragment implements SyllabusView {

    private Presenter presenter;
    private SyllabusAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Lives on the fragment rather than the view, so entries survive view recreation and the
     * presenter skips reloading while the list is not empty.
     */
    private ArrayList<CodeLabel> items = new ArrayList<>();;
    private LinearLayout emptyView;
    private MyTextView emptyText;
    private View rootView;

    @Override
    public ArrayList<CodeLabel> getItems() {
        return items;
    }

    @Override
    public void onItemClick(final CodeLabel message, final View view) {
        // A true return opens the file at once; otherwise the listener opens it only if the
        // permission result allows it.
        if (getHomeScreen().checkReadWritePermissions(new BaseActivity.PermissionListener() {
            @Override
            public void onPermissionResult(boolean isAllowed) {
                if (isAllowed) {
                    openFile(message, view);
                }
            }
        })) {
            openFile(message, view);
        }
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void openFile(CodeLabel item, View v) {
        // The description holds the location set by the presenter from "syllabus" or
        // "syllabus_url", and the file is opened as a PDF.
        FileUtils.downloadAndOpen(getActivity(), v, item.getDescription(), "application/pdf", 4);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Assumes the host activity is HomeScreen; any other host fails on this cast.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragments_listing_recyclerview, container, false);
    }

    @Override
    public void onDestroy() {
        // Both teardown callbacks detach the presenter so that a network reply arriving later is
        // ignored.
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
        // Must follow the rootView assignment, because the presenter constructor reads getRootView
        // to find the views and then starts loading.
        presenter = new SyllabusPresenterImpl(this);
    }

    @Override
    public void setAdapter() {
        // mContext comes from BaseFragment; this runs from the presenter constructor, after setGUI
        // has found the RecyclerView.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new SyllabusAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setGUI(View view) {
        // Runs first from the presenter; every later progress, adapter and empty-state call
        // depends on these lookups.
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        emptyText.setText(R.string.no_syllabus_uploaded);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }
}
