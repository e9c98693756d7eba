/*
 * Generated subclass of GalleryPageView that inflates its layout and binds imageView and spinner
 * to the image_view and spinner children. build runs onFinishInflate itself, so views made in code
 * are ready at once.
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

public final class GalleryPageView_ extends GalleryPageView implements ViewFinder, InjectionTarget {


	/**
	 * Guards against inflating the layout twice, once from build and again if the framework calls
	 * onFinishInflate.
	 */
	private boolean inflated = false;

	public GalleryPageView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInjection();
	}

	public GalleryPageView_(Context context) {
		super(context);
		initInjection();
	}

	public static GalleryPageView build(Context context) {
		GalleryPageView_ instance = new GalleryPageView_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public final void onFinishInflate() {
		if (!this.inflated) {
			this.inflated = true;
			inflate(getContext(), R.layout.view_gallery_page, this);
			notifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void initInjection() {
		// This instance's notifier is made current only while this view registers as a listener,
		// then the earlier notifier is restored.
		ViewInjector oldNotifier = ViewInjector.replaceNotifier(this.notifier);
		ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
		ViewInjector.replaceNotifier(oldNotifier);
	}

	/**
	 * Field initializers run after super returns, before the rest of the constructor, so this is
	 * already set when initInjection uses it.
	 */
	private final ViewInjector notifier = new ViewInjector();

	@Override
	public final void onViewChanged(ViewFinder finder) {
		// Called after inflation; the casts fail if the layout gives these ids other view types.
		this.imageView = ((ImageView) finder.findViewById(R.id.image_view));
		this.spinner = ((ProgressWheel) finder.findViewById(R.id.spinner));
	}
}
