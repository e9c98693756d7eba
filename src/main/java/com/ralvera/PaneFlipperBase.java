package com.ralvera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;

/**
 * Shows one of a fixed list of panes in a ViewFlipper, given in the flipper's child order, with the
 * subclass's animations for the pane coming in and the one going out.
 */
public abstract class PaneFlipperBase
{
	private final ViewFlipper			flipper;
	private final ImmutableList<View>	possibleViews;

	public PaneFlipperBase(ViewFlipper flipper, ImmutableList<View> possibleViews)
	{
		this.flipper = flipper;
		this.possibleViews = possibleViews;
	}

	protected abstract Animation getShowAnimation();

	protected abstract Animation getHideAnimation();

	public final View getCurrentView()
	{
		return flipper.getCurrentView();
	}

	public final void showView(View view)
	{
		flipper.setInAnimation(getShowAnimation());
		flipper.setOutAnimation(getHideAnimation());
		flipper.setDisplayedChild(possibleViews.indexOf(view));
	}
}
