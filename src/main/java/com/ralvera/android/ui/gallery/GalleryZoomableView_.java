/*
 * Generated subclass of GalleryZoomableView that inflates the zoomable gallery layout and binds
 * the pager, parentLayout and both buttons. It hooks the buttons to previousPage and nextPage when
 * present and then calls configurePager. Apart from the layout it matches GalleryView_.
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

public final class GalleryZoomableView_ extends GalleryZoomableView implements ViewFinder, InjectionTarget {
	

	/**
	 * Ensures the layout is inflated only once however often onFinishInflate is called.
	 */
	private boolean inflated = false;

	public GalleryZoomableView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInjection();
	}
	
	public GalleryZoomableView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInjection();
	}
	
	public GalleryZoomableView_(Context context) {
		super(context);
		initInjection();
	}
	
	@Override
	public final void onFinishInflate() {
		if (!this.inflated) {
			this.inflated = true;
			// Inflated into this frame, so the ids looked up below are found among its children.
			inflate(getContext(), R.layout.view_zoomable_gallery, this);
			this.notifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
	
	private void initInjection() {
		// This view's notifier is current only during registration, after which the earlier one is
		// restored.
		ViewInjector oldNotifier = ViewInjector.replaceNotifier(this.notifier);
		ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
		ViewInjector.replaceNotifier(oldNotifier);
	}
	
	/**
	 * Initialized before the constructor bodies call initInjection.
	 */
	private final ViewInjector notifier = new ViewInjector();
	
	@Override
	public final void onViewChanged(ViewFinder finder) {
		// The order of lookups does not matter, but all must come before configurePager.
		this.nextButton = finder.findViewById(R.id.next);
		this.pager = ((ViewPager) finder.findViewById(R.id.gallery_view_pager));
		this.parentLayout = finder.findViewById(R.id.parent_layout);
		this.previousButton = finder.findViewById(R.id.previous);
		// Each button gets a listener only if the layout has it.
		if (this.previousButton != null) {
			this.previousButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GalleryZoomableView_.this.previousPage();
				}
			});
		}
		if (this.nextButton != null) {
			this.nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GalleryZoomableView_.this.nextPage();
				}
			});
		}
		// pager is bound by now, which configurePager needs.
		configurePager();
	}
}
