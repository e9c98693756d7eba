/*
 * Generated subclass of GalleryView that inflates the gallery layout, binds parentLayout, the two
 * buttons and the pager, wires the buttons to previousPage and nextPage, and then calls
 * configurePager. It must be used in place of GalleryView, since the base class never binds these
 * fields itself.
 */
package com.ralvera.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import android.support.v4.view.ViewPager;

public final class GalleryView_ extends GalleryView implements ViewFinder, InjectionTarget {
	
	
	/**
	 * Stops a second inflation if onFinishInflate is called more than once.
	 */
	private boolean inflated = false;

	public GalleryView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInjection();
	}
	
	public GalleryView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInjection();
	}
	
	public GalleryView_(Context context) {
		super(context);
		initInjection();
	}
	
	@Override
	public final void onFinishInflate() {
		if (!this.inflated) {
			this.inflated = true;
			inflate(getContext(), R.layout.view_gallery, this);
			// Child views are bound only after the layout has been inflated into this frame.
			this.notifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
	
	private void initInjection() {
		// This view registers while its own notifier is current; the notifier that was current
		// before is then restored.
		ViewInjector oldNotifier = ViewInjector.replaceNotifier(this.notifier);
		ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
		ViewInjector.replaceNotifier(oldNotifier);
	}
	
	/**
	 * Already set by the time the constructors call initInjection, since field initializers run
	 * after super returns.
	 */
	private final ViewInjector notifier = new ViewInjector();
	
	@Override
	public final void onViewChanged(ViewFinder finder) {
		this.parentLayout = finder.findViewById(R.id.parent_layout);
		this.previousButton = finder.findViewById(R.id.previous);
		this.nextButton = finder.findViewById(R.id.next);
		this.pager = ((ViewPager) finder.findViewById(R.id.gallery_view_pager));
		// The buttons may be missing from the layout, so listeners are added only when found;
		// updateControls elsewhere still assumes both exist.
		if (this.previousButton != null) {
			this.previousButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GalleryView_.this.previousPage();
				}
			});
		}
		if (this.nextButton != null) {
			this.nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GalleryView_.this.nextPage();
				}
			});
		}
		// Must come after the pager lookup above, since configurePager uses pager.
		configurePager();
	}
}
