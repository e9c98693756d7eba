/*
 * Generated subclass of GallerySmallPageView that inflates the small page layout and binds
 * imageView and spinner from its image_view and spinner ids. Apart from the layout it mirrors
 * GalleryPageView_, and build inflates it at once for views made in code.
 */
package com.ralvera.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;
import com.pnikosis.materialishprogress.ProgressWheel;

public final class GallerySmallPageView_ extends GallerySmallPageView implements ViewFinder, InjectionTarget {

	
	/**
	 * Keeps the layout from being inflated a second time when onFinishInflate is called by both
	 * build and the framework.
	 */
	private boolean inflated = false;

	public GallerySmallPageView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInjection();
	}

	public GallerySmallPageView_(Context context) {
		super(context);
		initInjection();
	}
	
	public static GallerySmallPageView build(Context context) {
		GallerySmallPageView_ instance = new GallerySmallPageView_(context);
		// Called by hand because a view built in code does not get onFinishInflate from the
		// framework.
		instance.onFinishInflate();
		return instance;
	}
	
	@Override
	public final void onFinishInflate() {
		if (!this.inflated) {
			this.inflated = true;
			inflate(getContext(), R.layout.view_small_gallery_page, this);
			notifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
	
	private void initInjection() {
		// Registration happens while this instance's own notifier is current, then the previous
		// notifier is put back.
		ViewInjector oldNotifier = ViewInjector.replaceNotifier(this.notifier);
		ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
		ViewInjector.replaceNotifier(oldNotifier);
	}
	
	/**
	 * Set by its initializer before any constructor body runs initInjection.
	 */
	private final ViewInjector notifier = new ViewInjector();
	
	@Override
	public final void onViewChanged(ViewFinder finder) {
		this.imageView = ((ImageView) finder.findViewById(R.id.image_view));
		this.spinner = ((ProgressWheel) finder.findViewById(R.id.spinner));
	}
}
