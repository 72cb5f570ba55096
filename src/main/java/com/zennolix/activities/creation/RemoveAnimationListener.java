/*
 * When the slide-out animation ends, removes the deleted post from the activity's list at the
 * stored position. It notifies the adapter of the removal, then of a change to every remaining
 * row.
 */
package com.zennolix.activities.creation;

import app.util.AnimatorEndListener;

import android.animation.Animator;

class RemoveAnimationListener extends AnimatorEndListener {
    final DeleteResponseListener listener;

    RemoveAnimationListener(DeleteResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.callback.handler.homework.activities.remove(listener.callback.position);
        listener.callback.handler.homework.adapter.notifyItemRemoved(listener.callback.position);
        listener.callback.handler.homework.adapter.notifyItemRangeChanged(0, listener.callback.handler.homework.activities.size());
    }
}
