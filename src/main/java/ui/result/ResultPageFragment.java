/*
 * Shows one record's result rows as a vertical list with dividers, using ExamResultAdapter. The
 * rows come from the "result_list" argument the result pager sets, or from saved state after
 * recreation, and are saved again under the same key.
 */
package ui.result;

import app.fragment.BaseFragment;
import app.util.DividerDecoration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.adapters.ExamResultAdapter;
import com.zennolix.cmmpsDujana.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultPageFragment extends BaseFragment {

    ArrayList<HashMap<String, String>> resultList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mresult_page_row, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("result_list", resultList);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Saved state is preferred over the arguments, so a recreated page shows the list it last
        // saved; both sources use the "result_list" key.
        resultList = (ArrayList<HashMap<String, String>>) (savedInstanceState != null ? savedInstanceState : getArguments()).getSerializable("result_list");

        RecyclerView recyclerView = view.findViewById(R.id.resultList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(new ExamResultAdapter(resultList));
    }
}
