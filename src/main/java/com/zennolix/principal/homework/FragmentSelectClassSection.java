/*
 * Lists the class sections from the shared class-section cache with a search box, and opens the
 * homework creation screen for the section picked. onViewCreated loads the cache into a full list
 * and a filtered copy, then wires the views and the adapter. The adapter receives this fragment as
 * its HomeworkHost, and getSpecifications hands out the filtered list. Typing in the search box
 * rebuilds that list in place and notifies the adapter, so every holder of the reference sees the
 * same list object.
 */
package com.zennolix.principal.homework;

import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.MessageUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ClassSpecificationAdapter;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.fragments.homework.specs.HomeworkHost;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

@Keep
public class FragmentSelectClassSection extends BaseFragment implements HomeworkHost {
	private RecyclerView mRecyclerView;
	private ArrayList<Specification> specificationList;
	/**
	 * Created once per fragment instance and only ever cleared and refilled, never reassigned, so
	 * the reference returned by getSpecifications always reflects the current filter.
	 */
	private ArrayList<Specification>mFilteredSpecifications=new ArrayList<>();
	private ClassSpecificationAdapter mClassSpecificationAdapter;
	
	/**
	 * Casts the host activity, so a host that is not a HomeScreen throws ClassCastException.
	 */
	public HomeScreen getHomeScreen() {
		return (HomeScreen) getActivity();
	}
	
	@Override public ArrayList<Specification> getSpecifications() {
		return mFilteredSpecifications;
	}
	
	@Override @Nullable public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_almanac_updates,container,false);
	}
	
	@Override public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		// The cache is looked up with the user's specification value. The filtered copy is cleared
		// first because the field outlives a view re-creation and would otherwise gain duplicate
		// rows.
		specificationList = ClassSectionCache.getInstance(getHomeScreen().userInfo.getSpecification(),true).getSpecifications();
		mFilteredSpecifications.clear();
		mFilteredSpecifications.addAll(specificationList);
		// setGUI must run first, because it assigns mRecyclerView, which
		// setClassSpecificationAdapter uses.
		setGUI(view);
		setClassSpecificationAdapter();
	}
	
	public void setClassSpecificationAdapter() {
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
		mClassSpecificationAdapter = new ClassSpecificationAdapter(this);
		mRecyclerView.setAdapter(mClassSpecificationAdapter);
	}
	
	public void setGUI(View view) {
		mRecyclerView = view.findViewById(R.id.updates);
		view.findViewById(R.id.cvSearch).setVisibility(View.VISIBLE);
		((SwipeRefreshLayout) view.findViewById(R.id.swiperefersh)).setEnabled(false);
		EditText edtSearch = view.findViewById(R.id.edtSearch);
		edtSearch.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(mContext,R.drawable.ic_search),null);
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			
			@Override public void onTextChanged(CharSequence s,int start,int before,int count) {}
			
			// Runs after each edit. An empty box restores the full list; otherwise matching is a
			// lower-cased substring test against "Class " plus the class name, so the queries
			// "class 5" and "s 5" both match a class named "5A".
			@Override public void afterTextChanged(Editable s) {
				if (s.length() < 1) {
					mFilteredSpecifications.clear();
					mFilteredSpecifications.addAll(specificationList);
				}
				else {
					mFilteredSpecifications.clear();
					String query = s.toString().toLowerCase();
					for (Specification specification : specificationList) {
						if (("Class " + specification.className).toLowerCase().contains(query))
							mFilteredSpecifications.add(specification);
					}
				}
				// A full refresh is needed because the list was changed in place and the adapter
				// is not told which rows moved.
				mClassSpecificationAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Without a connection only a toast is shown; otherwise the chosen section goes to
	 * CreateHomework as the "specification" parcelable extra.
	 */
	@Override public void createHomework(Specification clase) {
		if (NetworkUtils.isNetworkAvailable(mContext)) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("specification",clase);
			startActivity(new Intent(mContext,CreateHomework.class).putExtras(bundle));
		}
		else {
			MessageUtils.showToast(mContext,R.string.internet);
		}
	}
}
