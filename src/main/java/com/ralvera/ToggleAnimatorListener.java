/*
 * Flips PauseDrawable.reversed each time an animation ends, so the next run turns the icon back
 * from where the last one stopped.
 */
package com.ralvera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ToggleAnimatorListener extends AnimatorListenerAdapter {

	final PauseDrawable drawable;

	public ToggleAnimatorListener(PauseDrawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		drawable.reversed = !drawable.reversed;
	}

}
