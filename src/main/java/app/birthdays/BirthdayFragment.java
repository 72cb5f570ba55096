/*
 * Screen listing student birthdays in a RecyclerView with pull-to-refresh. It implements
 * BirthdayView and owns the list that BirthdayPresenter fills. Both the first load and each swipe
 * go through onRefresh, which checks connectivity before asking the presenter to load.
 */
package app.birthdays;

import app.fragment.BaseFragment;
import app.util.MessageUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.BirthdayAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BirthdayFragment extends BaseFragment implements BirthdayView, SwipeRefreshLayout.OnRefreshListener
{
	BirthdayAdapter adapter;
	private BirthdayPresenter presenter;
	/**
	 * Owned here and refilled in place by the presenter; notifyDataChanged then redraws the
	 * adapter.
	 */
	private ArrayList<HashMap<String, String>> birthdays = new ArrayList<>();
	private SwipeRefreshLayout refreshLayout;
	private View rootView;


	@Override
	public SwipeRefreshLayout getRefreshLayout()
	{
		return refreshLayout;
	}


	@Override
	public HomeScreen getHomeScreen()
	{
		// Casts the host activity, so the fragment must be hosted by a HomeScreen.
		return (HomeScreen) getActivity();
	}


	@Override
	public View getRootView()
	{
		return rootView;
	}


	@Override
	public void notifyDataChanged()
	{
		adapter.notifyDataSetChanged();
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
	}


	@Override
	public void onDestroy()
	{
		// Detached on both view and fragment teardown, so replies that arrive afterwards find a
		// null view and return early.
		presenter.detach();
		super.onDestroy();
	}


	@Override
	public void onDestroyView()
	{
		presenter.detach();
		super.onDestroyView();
	}


	@Override
	public void onRefresh()
	{
		// Offline, the spinner is stopped here because the presenter, which otherwise starts and
		// stops it, is never called.
		if (NetworkUtils.isNetworkAvailable(mContext))
		{
			presenter.loadBirthdays();
		}
		else
		{
			MessageUtils.showSnackbar(rootView, R.string.internet);
			refreshLayout.setRefreshing(false);
		}
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Order matters: rootView must be set before setAdapter looks up the list, and setGUI must
		// bind refreshLayout before onRefresh uses it for the first load.
		rootView = view;
		presenter = new BirthdayPresenter(this);
		setGUI(view);
		setAdapter();
		onRefresh();
	}


	@Override
	public ArrayList<HashMap<String, String>> getBirthdays()
	{
		return birthdays;
	}


	public void setAdapter()
	{
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.updates);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new BirthdayAdapter(this);
		recyclerView.setAdapter(adapter);
	}


	public void setGUI(View root)
	{
		// Registers this fragment as the swipe listener, so a pull calls onRefresh.
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefersh);
		MyTextView tvNoRecord = (MyTextView) root.findViewById(R.id.tvNoRecord);
		tvNoRecord.setText(R.string.students_birthday_rocord_not_found);
		LinearLayout emptyLayout = (LinearLayout) root.findViewById(R.id.llEmptyView);
		refreshLayout.setOnRefreshListener(this);
	}
}
