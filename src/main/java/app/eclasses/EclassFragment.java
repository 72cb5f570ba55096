/*
 * Shows e-class videos in a two-column grid with swipe refresh, a content-type filter in a bottom
 * sheet and endless scrolling. It implements EclassView: EclassPresenter fills the contentItems
 * and documentTypes lists owned here and calls back to show and hide the spinner or the bottom
 * loader. The loading flag is set by those show calls and cleared by the hide calls, and it gates
 * refresh, filter taps and load-more. Tapping an item hands its URL to an external app.
 */
package app.eclasses;

import app.fragment.BaseFragment;
import app.util.EndlessScrollListener;
import app.util.GridSpacingDecoration;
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
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.GalleryAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.edoc.models.DocumentType;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EclassFragment extends BaseFragment implements EclassView, SwipeRefreshLayout.OnRefreshListener
{
	private EclassPresenter presenter;
	private RecyclerView list;
	private GalleryAdapter adapter;
	private MyTextView noRecordText;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout emptyView;
	private MyTextView filterText;

	private ArrayList<HashMap<String, String>> contentItems = new ArrayList<>();
	/**
	 * True from showRefreshing or showBottomLoader until the matching hide call.
	 */
	private boolean loading = false;
	/**
	 * Entry 0 is the "All" type with id 0; it is added in onViewCreated and put first again
	 * whenever the presenter rebuilds the list.
	 */
	private ArrayList<DocumentType> documentTypes = new ArrayList<>();
	private BottomSheetDialog dialog;
	private LayoutInflater inflater;
	/**
	 * Position in documentTypes of the active filter; getContentType reads it, so it must stay
	 * within the list.
	 */
	int selectedIndex = 0;
	private ProgressBar bottomLoader;

	private View rootView;

	/**
	 * Total page count from the last reply, set through setTotalPage; load-more runs only while it
	 * is above 1.
	 */
	private int pageNumber = 0;


	private void showFilterDialog()
	{
		// Stops repeated taps from stacking a second sheet.
		if (dialog != null && dialog.isShowing()) return;

		View sheetView = inflater.inflate(R.layout.bottomsheet_listview_layout, null);
		ListView listView = (ListView) sheetView.findViewById(R.id.mBottomList);
		ArrayAdapter<DocumentType> adapter = new ArrayAdapter<DocumentType>(mContext, R.layout.bottomsheet_list_row, documentTypes);
		listView.setAdapter(adapter);

		MyTextView cancel = (MyTextView) sheetView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id)
			{
				if (dialog != null && dialog.isShowing()) dialog.dismiss();
				// Picking the current filter only closes the sheet; a new one updates the label
				// and reloads from the first page.
				if (selectedIndex != i)
				{
					selectedIndex = i;
					filterText.setText(documentTypes.get(i).toString());
					onRefresh();
				}
			}
		});


		dialog = new BottomSheetDialog(mContext);
		dialog.setContentView(sheetView);
		dialog.show();
	}


	@Override
	public ArrayList<HashMap<String, String>> getContentItems()
	{
		return contentItems;
	}


	@Override
	public ArrayList<DocumentType> getDocumentTypes()
	{
		return documentTypes;
	}


	@Override
	public void openContent(HashMap<String, String> item)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String imageName = item.get("image_name");
		if (imageName.contains("www.youtube.com") || imageName.contains("https://youtu"))
			intent.setData(Uri.parse(imageName));
		else
			intent.setDataAndType(Uri.parse(imageName), "video/*");

		// When no app can handle the intent, a toast is shown instead of the chooser.
		if (intent.resolveActivity(mContext.getPackageManager()) != null)
		{
			mContext.startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
		}
		else
		{
			MessageUtils.showToast(mContext, "No Application found.");
		}
	}


	@Override
	public void hideRefreshing()
	{
		loading = false;
		refreshLayout.setRefreshing(false);
	}


	@Override
	public void showRefreshing()
	{
		loading = true;
		refreshLayout.setRefreshing(true);
	}


	@Override
	public DocumentType getContentType()
	{
		return documentTypes.get(selectedIndex);
	}


	@Override
	public HomeScreen getHomeScreen()
	{
		return (HomeScreen) getActivity();
	}


	@Override
	public View getRootView()
	{
		return rootView;
	}


	@Override
	public void hideBottomLoader()
	{
		loading = false;
		bottomLoader.setVisibility(View.GONE);
	}


	@Override
	public void notifyDataChanged()
	{
		if (adapter != null) adapter.notifyDataSetChanged();
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		this.inflater = inflater;
		return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
	}


	@Override
	public void onDestroy()
	{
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
		// A swipe while a load is running starts no second request; it only hides the spinner and
		// clears the loading flag.
		if (!loading)
		{
			if (NetworkUtils.isNetworkAvailable(mContext))
			{
				presenter.fetchContents(false);
			}
			else
			{
				hideRefreshing();
				MessageUtils.showToast(mContext, R.string.internet);
			}
		}
		else
		{
			hideRefreshing();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		rootView = view;
		presenter = new EclassPresenter(this);
		// Seeds the "All" filter before any request, so getContentType has an entry at index 0 for
		// the first fetch.
		documentTypes.add(new DocumentType(0, "All"));
		setGUI(view);
		setAdapter();

		// loadContents fetches the first page and the type list together; offline, the empty view
		// is shown at once.
		if (NetworkUtils.isNetworkAvailable(mContext))
		{
			presenter.loadContents();
		}
		else
		{
			setNoRecordVisibility(View.VISIBLE);
			MessageUtils.showSnackbar(view, R.string.internet);
		}
	}


	public void setAdapter()
	{
		// Two columns, matching the span count passed to the spacing decoration below.
		final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
		list.setLayoutManager(layoutManager);
		adapter = new GalleryAdapter(this);

		list.setItemAnimator(new DefaultItemAnimator());
		int spanCount = 2;
		int spacing = getResources().getDimensionPixelSize(R.dimen.size_10);
		boolean includeEdge = true;

		list.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, includeEdge, 0));

		list.setAdapter(adapter);
		list.addOnScrollListener(new EndlessScrollListener(layoutManager)
		{
			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{
				// Load-more needs more than one page and no running request; the presenter then
				// continues from the created date of the last item.
				if (pageNumber > 1 && !loading)
				{
					if (NetworkUtils.isNetworkAvailable(mContext)) presenter.fetchContents(true);
					else MessageUtils.showSnackbar(rootView, R.string.internet);
				}
			}
		});
	}


	public void setGUI(View view)
	{
		list = (RecyclerView) view.findViewById(R.id.updates);
		noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
		filterText = (MyTextView) view.findViewById(R.id.tvFilter);
		noRecordText.setText(R.string.no_eclasses_found);
		emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
		bottomLoader = (ProgressBar) view.findViewById(R.id.downLoader);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
		refreshLayout.setOnRefreshListener(this);

		// Filter taps are ignored while loading, so the type cannot change in the middle of a
		// request.
		filterText.setVisibility(View.VISIBLE);
		filterText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!loading)
				{
					showFilterDialog();
				}
			}
		});
	}


	@Override
	public void setNoRecordVisibility(int visibility)
	{
		emptyView.setVisibility(visibility);
	}


	@Override
	public void setTotalPage(int totalPage)
	{
		pageNumber = totalPage;
	}


	@Override
	public void showBottomLoader()
	{
		loading = true;
		bottomLoader.setVisibility(View.VISIBLE);
	}
}
