package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose subclasses must handle the end of the animation; the other events are
 * ignored.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {

    @Override
    public abstract void onAnimationEnd(Animator animation);
}
