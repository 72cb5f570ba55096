/*
 * Re-enables clicks on the given view once the animation it listens to ends; the fragment argument
 * is not kept.
 */
package com.zennolix.activities.feedback;

import app.util.AnimatorEndListener;

import android.animation.Animator;
import android.view.View;

class ClickableOnAnimationEnd extends AnimatorEndListener {
    final View view;

    ClickableOnAnimationEnd(FeedbackFragment feedbackFragment, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setClickable(true);
    }
}
