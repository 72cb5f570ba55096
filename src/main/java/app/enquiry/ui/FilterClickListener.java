package app.enquiry.ui;

import android.view.View;
import android.widget.ArrayAdapter;

import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;

/**
 * Forwards the values captured at construction, plus the clicked view, to owner.postItalk. Changes
 * made to the date string after the listener is built are not seen by it.
 */
public final class FilterClickListener implements View.OnClickListener {
    private final EnquiryChatController.ItalkHandler owner;
    private final MyEditText editText;
    private final MyTextView dateView;
    private final String date;
    private final MyTextView summaryView;
    private final ArrayList notificationReceivers;
    private final ArrayAdapter notificationAdapter;


    public FilterClickListener(EnquiryChatController.ItalkHandler owner, MyEditText editText, MyTextView dateView, String date, MyTextView summaryView, ArrayList notificationReceivers, ArrayAdapter notificationAdapter) {
        this.owner = owner;
        this.editText = editText;
        this.dateView = dateView;
        this.date = date;
        this.summaryView = summaryView;
        this.notificationReceivers = notificationReceivers;
        this.notificationAdapter = notificationAdapter;
    }

    @Override
    public final void onClick(View view) {
        owner.postItalk(this.editText, this.dateView, this.date, this.summaryView, this.notificationReceivers, this.notificationAdapter, view);
    }
}
