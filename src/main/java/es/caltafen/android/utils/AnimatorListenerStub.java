package es.caltafen.android.utils;

import android.animation.Animator;

/**
 * Listener con todos los métodos vacíos, para sobrescribir sólo el que interese.
 */
public class AnimatorListenerStub implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
