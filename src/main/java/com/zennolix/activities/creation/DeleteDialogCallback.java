/*
 * Handles the Delete button of the confirmation dialog built by ItemActionHandler. It keeps the
 * row's holder, post and position so DeleteResponseListener and RemoveAnimationListener can later
 * update that row and the list.
 */
package com.zennolix.activities.creation;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;

class DeleteDialogCallback implements MaterialDialog.SingleButtonCallback {
    final ItemActionHandler handler;
    final HomeworkAdapter.HomeworkViewHolder holder;
    final Almanac almanac;
    /**
     * Captured when the dialog opens. RemoveAnimationListener later uses it as the list index to
     * remove.
     */
    final int position;

    DeleteDialogCallback(ItemActionHandler handler, HomeworkAdapter.HomeworkViewHolder holder, Almanac almanac, int position) {
        this.handler = handler;
        this.holder = holder;
        this.almanac = almanac;
        this.position = position;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Shows the row's progress and disables events until DeleteResponseListener re-enables
        // them. Deletion is requested by almanac.logId.
        holder.progressLayout.setVisibility(View.VISIBLE);
        handler.homework.disableEvents();
        ApiRequest.deleteActivity(handler.homework.mContext, handler.homework.userInfo, almanac.logId, new DeleteResponseListener(this));
    }
}
