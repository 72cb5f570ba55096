package app.enquiry.ui;

import android.view.View;
import android.widget.ArrayAdapter;

import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;

/**
 * Forwards the values captured at construction, plus the clicked view, to owner.postItalk. Changes
 * made to the enquiry id after the listener is built are not seen by it.
 */
public final class FilterClickListener implements View.OnClickListener {
    private final EnquiryChatController.ItalkHandler owner;
    private final MyEditText editText;
    private final MyTextView submitView;
    private final String enquiryId;
    private final MyTextView scheduleView;
    private final ArrayList italkList;
    private final ArrayAdapter italkAdapter;


    public FilterClickListener(EnquiryChatController.ItalkHandler owner, MyEditText editText, MyTextView submitView, String enquiryId, MyTextView scheduleView, ArrayList italkList, ArrayAdapter italkAdapter) {
        this.owner = owner;
        this.editText = editText;
        this.submitView = submitView;
        this.enquiryId = enquiryId;
        this.scheduleView = scheduleView;
        this.italkList = italkList;
        this.italkAdapter = italkAdapter;
    }

    @Override
    public final void onClick(View view) {
        owner.postItalk(this.editText, this.submitView, this.enquiryId, this.scheduleView, this.italkList, this.italkAdapter, view);
    }
}
