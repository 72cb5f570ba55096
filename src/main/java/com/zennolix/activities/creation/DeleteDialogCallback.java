package com.zennolix.activities.creation;

import a.a.a.b_2;
import a.a.a.f;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;

/**
 * Holds the row, entry and position needed to delete and then remove it.
 */
class DeleteDialogCallback implements f.m {
    final ItemActionHandler handler;
    final HomeworkAdapter.HomeworkViewHolder holder;
    final Almanac almanac;
    final int position;

    DeleteDialogCallback(ItemActionHandler handler, HomeworkAdapter.HomeworkViewHolder holder, Almanac almanac, int position) {
        this.handler = handler;
        this.holder = holder;
        this.almanac = almanac;
        this.position = position;
    }

    @Override
    public void a(@NonNull f dialog, @NonNull b_2 which) {
        // Shows the row's progress and disables events until DeleteResponseListener re-enables
        // them. Deletion is requested by almanac.id.
        holder.progressLayout.setVisibility(View.VISIBLE);
        handler.homework.disableEvents();
        ApiRequest.deleteActivity(handler.homework.mContext, handler.homework.userInfo, almanac.id, new DeleteResponseListener(this));
    }
}
