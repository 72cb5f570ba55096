/*
 * CreateHomework.setAdapter attaches this to HomeworkAdapter. On a row action it asks for
 * confirmation to delete that post, or only shows a message when offline. It holds the activity so
 * the dialog and response classes can reach its context, user info, list and adapter.
 */
package com.zennolix.activities.creation;

import com.afollestad.materialdialogs.MaterialDialog;

import androidx.core.content.ContextCompat;

import app.util.MessageUtils;

import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

class ItemActionHandler implements HomeworkAdapter.OnHomeworkActionListener {
    final CreateHomework homework;

    ItemActionHandler(CreateHomework homework) {
        this.homework = homework;
    }

    @Override
    public void onItemAction(final HomeworkAdapter.HomeworkViewHolder holder, final int position, Almanac almanac) {
        if (NetworkUtils.isNetworkAvailable(homework.mContext)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(homework.mContext);
            builder.title(R.string.delete_activity);
            builder.content(R.string.delete_activity_msg);
            builder.cancelable(true);
            builder.buttonRippleColor(ContextCompat.getColor(homework.mContext, R.color.gray_737373));
            builder.positiveText("Delete");
            // Only the positive button has a callback. Cancelling or dismissing leaves the row
            // unchanged.
            builder.onPositive(new DeleteDialogCallback(this, holder, almanac, position));
            builder.negativeText("Cancel");
            builder.show();
        } else {
            MessageUtils.showMessage(homework.mContext, R.string.internet);
        }
    }
}
