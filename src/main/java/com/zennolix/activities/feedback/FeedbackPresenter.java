/*
 * Drives a feedback screen through FeedbackView: it loads a paged feedback list, submits new
 * feedback, and fetches teacher and paper lists for picker dialogs. Teachers and papers are held
 * in static lists shared by every presenter instance and are fetched only while the teacher list
 * is empty. Later calls reuse them to open a searchable teacher dialog or a paper bottom sheet.
 * Network callbacks return early once detach has cleared the view. Both pickers share one dialog
 * field, so a second picker is not opened while one is showing.
 */
package com.zennolix.activities.feedback;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ActivityParser;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.Paper;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackPresenter {

    /**
     * A non-empty list is what loadFilterData takes as "filter data already fetched", and it
     * outlives any single presenter because it is static.
     */
    public static ArrayList<User> users = new ArrayList<>();
    /**
     * Filled in the same reply as users but never checked on its own, so the paper picker relies
     * on the users check.
     */
    public static ArrayList<Paper> papers = new ArrayList<>();
    FeedbackView view;
    /**
     * Blocks overlapping loadFeedbackList calls; it is cleared in the callback only after the view
     * check passes.
     */
    private boolean loading;
    /**
     * Holds whichever picker was opened last; both show methods and their click handlers test it.
     */
    private Dialog dialog;

    FeedbackPresenter(FeedbackView view) {
        this.view = view;
    }

    private void showPaperDialog() {
        if (dialog != null && dialog.isShowing())
            return;
        View view1 = LayoutInflater.from(view.getContext()).inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = view1.findViewById(R.id.mBottomList);
        // Bound directly to the static papers list; ArrayAdapter fills each row from the item's
        // toString.
        listView.setAdapter(new ArrayAdapter<Paper>(view.getContext(), R.layout.bottomsheet_list_row, papers) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                convertView = super.getView(position, convertView, parent);

                // Greys the row whose paper id matches the current selection and paints the others
                // white, because recycled rows keep their old colour otherwise.
                convertView.setBackgroundColor(papers.get(position).getPaperId() == view.getSelectedPaperId() ? ContextCompat.getColor(view.getContext(), R.color.gray_divider) : Color.WHITE);

                return convertView;
            }
        });
        ((MyTextView) view1.findViewById(R.id.cancel)).setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });
        listView.setOnItemClickListener((parent, view1a, position, id) -> {

            // Greys the tapped row before the dialog closes and the choice is passed on.
            view1a.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.gray_divider));

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            view.onPaperSelected(papers.get(position));
        });
        dialog = new BottomSheetDialog(view.getContext());
        dialog.setContentView(view1);
        dialog.show();
    }

    private void showUserDialog() {
        if (dialog != null && dialog.isShowing())
            return;
        View view1 = LayoutInflater.from(view.getContext()).inflate(R.layout.bottomsheet_listview_layout, null);

        EditText search = view1.findViewById(R.id.search);
        search.setVisibility(View.VISIBLE);

        // The adapter is bound to this copy, so the search watcher refills it in place and
        // notifies the adapter instead of creating a new one.
        ArrayList<User> filtered = new ArrayList<>(users);
        ListView listView = view1.findViewById(R.id.mBottomList);
        ArrayAdapter<User> adapter = new ArrayAdapter<User>(view.getContext(), R.layout.bottomsheet_list_row, filtered) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                convertView = super.getView(position, convertView, parent);

                convertView.setBackgroundColor(filtered.get(position).id == view.getSelectedTeacherId() ? ContextCompat.getColor(view.getContext(), R.color.gray_divider) : Color.WHITE);

                return convertView;
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive prefix match on name or role_name, e.g. typing "ma" keeps a
                // user named "Mary"; input that is empty after trimming restores the full list.
                filtered.clear();
                String name = search.getText().toString().trim();
                if (name.length() > 0) {
                    for (User user : users) {
                        if (user.name.toLowerCase().startsWith(name.toLowerCase()) || user.role_name.toLowerCase().startsWith(name.toLowerCase()))
                            filtered.add(user);
                    }
                } else {
                    filtered.addAll(users);
                }
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
        ((MyTextView) view1.findViewById(R.id.cancel)).setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });
        listView.setOnItemClickListener((parent, view1a, position, id) -> {

            view1a.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.gray_divider));

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // Indexes the filtered list, so the chosen user matches the row shown after searching.
            view.onUserSelected(filtered.get(position));
        });
        // A plain Dialog is used here, unlike the paper picker, so its width is set by hand below.
        dialog = new Dialog(view.getContext());
        dialog.setContentView(view1);
        ViewGroup.LayoutParams params = view1.getLayoutParams();
        // Ninety percent of the screen width, e.g. 0.9 × 1080 px gives 972 px.
        params.width = (int) (0.9 * view.getContext().getResources().getDisplayMetrics().widthPixels);
        dialog.show();
    }

    public void detach() {
        view = null;
    }

    public void submitFeedback(final DiaryAttachment diaryAttachment) {
        ((BaseActivity) view.getContext()).disableEvents();
        view.setDimAmount(0.3f);
        final FeedbackData data = new FeedbackData();
        data.description = view.getDescription();
        data.userId = view.getSession().getUserId();
        data.studentId = view.getSelectedStudentId();
        data.paperId = view.getSelectedPaperId();
        data.title = view.getSelectedTitle();
        data.sentToUserId = view.getSelectedTeacherId();
        data.category = view.getCategory();
        data.createdBy = view.getSession().getName();
        data.profileImage = view.getSession().getAvatar();
        // The pattern gives day, short month name, year and 12-hour time; the English locale keeps
        // month names and AM/PM fixed.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.ENGLISH);
        data.date = format.format(System.currentTimeMillis());
        // filePath is set to the remote URL so the locally added entry points at the uploaded
        // file.
        if (diaryAttachment != null) {
            data.attachment = new DiaryAttachment();
            data.attachment.filePath = diaryAttachment.remoteUrl;
            data.attachment.remoteUrl = diaryAttachment.remoteUrl;
            data.attachment.mediaType = diaryAttachment.mediaType;
            data.attachment.fileName = diaryAttachment.fileName;
            data.attachment.remoteKey = diaryAttachment.remoteKey;
            data.attachment.caption = diaryAttachment.caption;
        }

        ApiRequest.saveFeedback(view.getContext(), data, view.getClassSectionId(), view.getSession(), (success, response) -> {
            if (view == null) return;
            ((BaseActivity) view.getContext()).enableEvents();
            view.setDimAmount(1f);

            if (!success) {
                return;
            }

            // On success, the locally built entry is appended to the list instead of reloading it
            // from the server.
            view.resetForm();
            view.getFeedbackItems().add(data);
            view.notityChangedAdapter();
            view.updateEmptyState();
            view.onFeedbackSubmitted();
        });
    }

    public void loadFilterData(final boolean showPopup, final int paramOption) {

        // A non-empty teacher list skips the request and opens the picker chosen by paramOption
        // straight away: 1 opens teachers, any other value opens papers.
        if (users.size() > 0) {
            if (showPopup) {
                if (paramOption == 1) {
                    showUserDialog();
                } else {
                    showPaperDialog();
                }
            }
            return;
        }

        // The body is empty; every parameter travels in the query string built below.
        FormBody postData = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) view.getContext(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {

                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        JSONArray teacherList = resultObject.getJSONArray("teacherData");
                        // Clearing before the refill keeps a repeated fetch from duplicating
                        // entries.
                        users.clear();
                        for (int i = 0; i < teacherList.length(); i++) {
                            JSONObject o = teacherList.getJSONObject(i);
                            users.add(new User(o.getInt("id"), o.getString("name")));
                        }
                        JSONArray paperList = resultObject.getJSONArray("papersData");
                        papers.clear();
                        for (int i = 0; i < paperList.length(); i++) {
                            JSONObject o = paperList.getJSONObject(i);
                            papers.add(new Paper(o.getInt("id"), o.getString("name")));
                        }
                        // The picker opens only after both lists are filled.
                        if (showPopup) {
                            if (paramOption == 1) {
                                showUserDialog();
                            } else {
                                showPaperDialog();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onFinished() {

            }
        });
        // The session comes from UserPreferences here rather than from view.getSession as in the
        // other requests.
        UserPreferences session = UserPreferences.getInstance(view.getContext());
        String url = "feedback/parentFilterData?"
                + "user_id=" + session.getUserId()
                + "&class_section_id=" + view.getClassSectionId()
                + "&role_id=" + session.getRoleId()
                + "&session_id=" + session.getSessionId();
        client.sendRequest(url, session.getSchoolCode(), postData, true, ApiClient.RequestTarget.APP1);
    }

    void loadFeedbackList(final boolean loadMore, int month, int year) {

        if (loading)
            return;

        loading = true;
        // A load-more call sends the feedbackId of the first item as its cursor, so the list must
        // not be empty then or get(0) throws; a fresh load sends an empty string.
        String id = loadMore ? "" + view.getFeedbackItems().get(0).feedbackId : "";

        view.setProgressVisibility(View.VISIBLE);
        ApiRequest.getFeedbackList(view.getContext(), view.getSession(), month, year, view.getClassSectionId(), id, (success, response) -> {

            if (view == null) return;

            loading = false;
            view.setProgressVisibility(View.GONE);

            if (!success) return;

            try {
                JSONObject jsonObject = new JSONObject((String) response);
                boolean success1 = jsonObject.getBoolean("success");
                // The reply counts as valid only when the success flag is true and code is 200.
                if (success1 && jsonObject.getInt("code") == HttpURLConnection.HTTP_OK) {
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    int max_page = resultObject.getInt("no_of_pages");
                    view.setTotalPage(max_page);
                    // A fresh load replaces the list; a load-more call appends to it.
                    if (!loadMore)
                        view.getFeedbackItems().clear();

                    JSONArray jsonArray = resultObject.getJSONArray("lists");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        FeedbackData data = ActivityParser.parseFeedback(jsonArray.getJSONObject(i));
                        view.getFeedbackItems().add(data);
                    }

                    if (loadMore) {
                        // updateItemCount receives getListSize plus this page's length, e.g. 20 +
                        // 10 gives 30.
                        int oldSize = view.getListSize();
                        view.notityChangedAdapter();
                        view.updateItemCount(oldSize + jsonArray.length());
                    } else {
                        view.notityChangedAdapter();
                        view.updateEmptyState();
                    }
                } else {
                    MessageUtils.showMessage(view.getCoordinatorLayout(), jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
