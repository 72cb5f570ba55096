package com.zennolix.activities.creation;

import a.a.a.f;

import androidx.core.content.ContextCompat;

import app.util.MessageUtils;

import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

/**
 * Handles an item action on a row.
 */
class ItemActionHandler implements HomeworkAdapter.OnHomeworkActionListener {
    final CreateHomework homework;

    ItemActionHandler(CreateHomework homework) {
        this.homework = homework;
    }

    @Override
    public void onItemAction(final HomeworkAdapter.HomeworkViewHolder holder, final int position, Almanac almanac) {
        // Connectivity is checked before anything is built, because the delete request needs the
        // network. Offline, only the internet message appears.
        if (NetworkUtils.isConnected(homework.mContext)) {
            f.d builder = new f.d(homework.mContext);
            builder.h(R.string.delete_activity);
            builder.b(R.string.delete_activity_msg);
            builder.b(true);
            builder.a(ContextCompat.getColor(homework.mContext, R.color.gray_737373));
            builder.c("Delete");
            builder.b(new DeleteDialogCallback(this, holder, almanac, position));
            builder.b("Cancel");
            builder.c();
        } else {
            MessageUtils.showMessage(homework.mContext, R.string.internet);
        }
    }
}
