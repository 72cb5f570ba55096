/*
 * Fetches and lists the fee remarks for one student in a title-less, screen-wide dialog.
 * onViewCreated shows the name from "student_name", then requests the list for
 * "student_session_id". The callback hides the progress bar, parses the JSON reply, and then fills
 * the ListView through an ArrayAdapter, shows a not-found label for an empty list, or shows a
 * message. The dismissed flag, set in onDestroyView and onDismiss, works with isRemoving and
 * isDetached so that a reply arriving after the dialog closed is dropped. The inflater saved in
 * onCreateView is reused to build list rows.
 */
package app.remarks.dialog;

import app.util.MessageUtils;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeRemarkListDialog extends DialogFragment {

    /**
     * Kept from onCreateView because the adapter's getView, created later inside the network
     * callback, needs it to inflate rows.
     */
    private LayoutInflater inflater;

    // Set once the dialog goes away so late network results are ignored
    boolean dismissed = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // The window feature must be set before the dialog gets its content view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fee_remark_list_alert, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Set here as well as in onDismiss, so a reply that arrives after the view is torn down
        // for any reason is ignored by the callback.
        dismissed = true;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.width = width;
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Bundle args = getArguments();
        MyTextView name = view.findViewById(R.id.tvName);
        name.setText(args.getString("student_name"));
        View closeIcon = view.findViewById(R.id.ivBack);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        ListView list = view.findViewById(R.id.mRecyclerView);
        ProgressBar progressBar = view.findViewById(R.id.mProgressBar);
        ApiRequest.getFeeRemarksList(getContext(), args.getString("student_session_id"),
                new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object methodResponse) {
                        // Any of these means the views captured by this callback may be gone, so
                        // the reply is discarded and nothing is shown.
                        if (dismissed || (isRemoving() || isDetached())) {
                            return;
                        }
                        // The progress bar is hidden for every outcome below, including a parse
                        // failure.
                        progressBar.setVisibility(View.GONE);
                        if (success) {
                            try {
                                // On success the response must be the raw JSON string, shaped like
                                // {"success":true,"result":[{"remarks":"...","date":"..."}]}; a
                                // false "success" flag shows the server's "message" instead.
                                String strResult = (String) methodResponse;
                                JSONObject resObj = new JSONObject(strResult);
                                if (resObj.getBoolean("success")) {
                                    ArrayList<HashMap<String, String>> results = new ArrayList<>();
                                    JSONArray array = resObj.getJSONArray("result");
                                    // Each array entry becomes a map holding just its "remarks"
                                    // and "date" strings; an entry missing either key throws and
                                    // no list is shown.
                                    for (int i = 0; i < array.length(); i++) {
                                        HashMap<String, String> values = new HashMap<>();
                                        JSONObject obj = array.getJSONObject(i);
                                        values.put("remarks", obj.getString("remarks"));
                                        values.put("date", obj.getString("date"));
                                        results.add(values);
                                    }
                                    // An empty array such as "result":[] shows the not-found label
                                    // and leaves the list without an adapter.
                                    if (results.size() == 0) {
                                        view.findViewById(R.id.tvNotFound).setVisibility(View.VISIBLE);
                                    } else {
                                        // The layout and text-view ids given to the super
                                        // constructor are not used for binding, because getView is
                                        // overridden below.
                                        ArrayAdapter<HashMap<String, String>> adapter =
                                                new ArrayAdapter<HashMap<String, String>>(getContext(),
                                                        R.layout.remarks_list_item_row,
                                                        R.id.tvItem,
                                                        results) {
                                                    @NonNull
                                                    @Override
                                                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                                        RemarkRowHolder myViewHolder;
                                                        // Rows are recycled: a new row is inflated and its
                                                        // two text views cached in a holder tag only when no
                                                        // convertView is offered, and a reused row just
                                                        // reads the holder back.
                                                        if (convertView == null) {
                                                            myViewHolder = new RemarkRowHolder();
                                                            convertView = inflater.inflate(R.layout.remarks_list_item_row, parent, false);
                                                            myViewHolder.dateText = convertView.findViewById(R.id.tvDate);
                                                            myViewHolder.itemText = convertView.findViewById(R.id.tvItem);
                                                            convertView.setTag(myViewHolder);
                                                        } else {
                                                            myViewHolder = (RemarkRowHolder) convertView.getTag();
                                                        }
                                                        // Reads the same results list the adapter was built
                                                        // from, so position 2 shows the third remark and its
                                                        // date.
                                                        HashMap<String, String> item = results.get(position);
                                                        myViewHolder.itemText.setText(item.get("remarks"));
                                                        myViewHolder.dateText.setText(item.get("date"));
                                                        return convertView;
                                                    }

                                                    // Caches a row's two text views so rebinding a
                                                    // recycled row skips findViewById.
                                                    class RemarkRowHolder {
                                                        TextView itemText;
                                                        TextView dateText;
                                                    }
                                                };
                                        list.setAdapter(adapter);
                                    }
                                } else {
                                    MessageUtils.showMessage(getContext(), resObj.getString("message"));
                                }
                            } catch (JSONException e) {
                                // A malformed reply or missing key is only logged; the user then
                                // sees no list, no not-found label and no message.
                                e.printStackTrace();
                            }
                        } else {
                            // A false success here means the request itself failed, so a fixed
                            // string resource is shown rather than server text.
                            MessageUtils.showMessage(getContext(), R.string.internet_error);
                        }
                    }
                });
    }
}
