/*
 * Lists class specifications from ClassSectionCache and, when one is chosen, fetches that class's
 * exam categories before opening AddStudentMark. ClassSpecificationAdapter is given this fragment,
 * which supplies the list through getSpecifications and the download step through
 * downloadSpecification. During a download the tapped row is made unclickable and shows its
 * progress bar. For role id 4 the activity opens as soon as categories arrive; for other roles a
 * paper list request through ApiRequest must succeed first. A shared pending flag decides which
 * callback gives the row back its click and hides the progress.
 */
package ui.result;

import app.fragment.BaseFragment;
import app.marks.SpecificationActions;
import app.util.DividerDecoration;
import app.util.MessageUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.AddMark.AddStudentMark;
import com.zennolix.adapters.ClassSpecificationAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.models.ExamCategory;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;
import com.zennolix.networkOperations.NetworkUtils;
import app.prefs.UserPreferences;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecificationListFragment extends BaseFragment implements SpecificationActions {

    private View rootView;
    private RecyclerView recyclerView;
    private ArrayList<Specification> specifications;

    /**
     * Runs for a tapped row; view and progress belong to that row and are restored by whichever
     * callback finishes the flow.
     */
    @Override
    public void downloadSpecification(final Specification specification, final ProgressBar progress, final View view) {

        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showMessage(rootView, R.string.internet);
            return;
        }

        view.setClickable(false);
        progress.setVisibility(View.VISIBLE);

        final UserPreferences userPrefs = getHomeActivity().userInfo;
        FormBody.Builder postFormBuilder = new FormBody.Builder();
        // The request body is an empty form; all parameters travel in the URL query.
        FormBody postForm = postFormBuilder.build();

        ResultCallback callback = new ResultCallback() {
            // Set once the paper list request is issued, so onFinished leaves the row disabled and
            // the getPaperList listener restores it instead.
            private boolean paperListPending;

            @Override
            public void onFailure() {
                MessageUtils.showMessage(rootView, R.string.internet_error);
            }

            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // A false "success" shows the server's "message" text, and no activity is
                    // opened.
                    if (jsonObject.getBoolean("success")) {

                        ArrayList<ExamCategory> exams = new ArrayList<>();
                        JSONArray resultArray = jsonObject.getJSONArray("result");

                        // Each item of the "result" array becomes an ExamCategory from its "id"
                        // and "name"; a missing key throws and ends in the internet_error message
                        // below.
                        for (int i = 0; i < resultArray.length(); i++) {

                            JSONObject object = resultArray.getJSONObject(i);
                            ExamCategory category = new ExamCategory();

                            category.setCategoryId(object.getInt("id"));
                            category.setCategoryName(object.getString("name"));

                            exams.add(category);
                        }

                        if (exams.size() > 0) {

                            // Role id 4 opens the mark entry screen directly with the
                            // specification and categories, with no paper list request.
                            if (userPrefs.getRoleId() == 4)
                                startActivity(new Intent(mContext, AddStudentMark.class).putExtra("specification", specification).putExtra("exam_categories", exams));
                            else {

                                view.setClickable(false);
                                progress.setVisibility(View.VISIBLE);

                                ApiRequest.getPaperList(mContext, specification.getPapers(), userPrefs, specification.getClassLevel(), new ApiRequest.ApiRequestListener() {
                                    @Override
                                    public void result(boolean retVal, Object response) {
                                        view.setClickable(true);
                                        progress.setVisibility(View.GONE);

                                        // The activity opens only when the paper list request
                                        // reports success; in both cases the row is made clickable
                                        // again first.
                                        if (retVal) {
                                            startActivity(new Intent(mContext, AddStudentMark.class).putExtra("specification", specification).putExtra("exam_categories", exams));
                                        }
                                    }
                                });
                                paperListPending = true;
                            }

                        } else {
                            MessageUtils.showMessage(rootView, R.string.exam_list_not_found);
                        }
                    } else {
                        MessageUtils.showMessage(rootView, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(rootView, R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                // Restores the row for every outcome except a paper list request still in flight.
                if (!paperListPending) {
                    view.setClickable(true);
                    progress.setVisibility(View.GONE);
                }
            }
        };

        // Role id 100 uses the school selected in SchoolCache; every other role uses the school
        // code from its own preferences.
        String schoolCode = (userPrefs.getRoleId() == 100) ? SchoolCache.getInstance(userPrefs).getSelectedSchool().schoolCode : userPrefs.getSchoolCode();

        ApiClient apiClient = new ApiClient(getActivity(), callback);
        // Categories are requested for the specification's class level as class_section_id and the
        // user's current session.
        apiClient.sendRequest("v1/exam_category.json?class_section_id=" + specification.getClassLevel() + "&session_id=" + getHomeActivity().userInfo.getSessionId(), schoolCode, postForm, true, ApiClient.RequestTarget.APP1);
    }

    @Override
    public ArrayList<Specification> getSpecifications() {
        return specifications;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragments_listing_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // The cache is built from the user's specification data with a flag that is true for every
        // role except id 4.
        specifications = ClassSectionCache.getInstance(getHomeActivity().userInfo.getSpecification(), (getHomeActivity().userInfo.getRoleId() != 4)).getSpecifications();

        // get Graphic User Interface
        setGUI(view);

        setClassSpecificationAdapter();
    }

    /**
     * The adapter receives this fragment as its SpecificationActions, so specifications must be
     * loaded before this runs, as onViewCreated does.
     */
    public void setClassSpecificationAdapter() {

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(new ClassSpecificationAdapter(this));
    }

    public void setGUI(View view) {

        recyclerView = view.findViewById(R.id.updates);
    }
}
