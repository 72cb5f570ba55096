/*
 * Receives the delete request's result. It first hides the row's progress and re-enables events,
 * whatever the outcome. On a success flag it slides the row fully off to the left over 300 ms and
 * lets RemoveAnimationListener drop it. A server refusal shows the server's message.
 */
package com.zennolix.activities.creation;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiRequest;

import org.json.JSONObject;

class DeleteResponseListener implements ApiRequest.ApiRequestListener {
    final DeleteDialogCallback callback;

    DeleteResponseListener(DeleteDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void result(boolean success, Object response) {
        callback.holder.progressLayout.setVisibility(View.GONE);
        callback.handler.homework.enableEvents();

        if (success) {
            try {
                JSONObject object = new JSONObject((String) response);
                if (object.getBoolean("success")) {
                    callback.holder.itemView
                            .animate().translationX(-callback.holder.itemView.getWidth())
                            .setListener(new RemoveAnimationListener(this))
                            .setDuration(300)
                            .start();

                    // Returning here skips the generic error below.
                    return;
                } else {
                    MessageUtils.showMessage(callback.handler.homework.mContext, object.getString("message"));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached on a failed request or a response that cannot be parsed; both show the generic
        // internet error.
        MessageUtils.showMessage(callback.handler.homework.mContext, R.string.internet_error);
    }
}
