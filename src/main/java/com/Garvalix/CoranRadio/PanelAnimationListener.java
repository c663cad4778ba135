/*
 * Sets the sliding panel to VISIBLE at the start of any animation this listener is attached to.
 */
package com.Garvalix.CoranRadio;

import android.view.View;
import android.view.animation.Animation;

/** Shows the panel while its animation runs. */
final class PanelAnimationListener implements Animation.AnimationListener {

	final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		panel.setVisibility(View.VISIBLE);
	}

	/**
	 * Nothing happens at the end, so the panel stays visible after the animation finishes.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
