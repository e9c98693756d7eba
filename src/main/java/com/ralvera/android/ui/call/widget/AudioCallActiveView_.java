/*
 * Inflates the active-call layout into the view, binds its two toggle buttons and sends their
 * clicks to toggleSpeaker and toggleMute. Construction registers this view with its own injector.
 * onFinishInflate then inflates once and notifies that injector, which runs onViewChanged and
 * finally setupLayout.
 */
package com.ralvera.android.ui.call.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

@SuppressLint("Registered")
public final class AudioCallActiveView_ extends AudioCallActiveView implements ViewFinder, InjectionTarget {
	/**
	 * Keeps the layout from being inflated a second time if onFinishInflate runs again.
	 */
	private boolean inflated;
	private final ViewInjector injector = new ViewInjector();

	public AudioCallActiveView_(Context context) {
		super(context);
		this.inflated = false;
		this.injectViews();
	}

	public AudioCallActiveView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflated = false;
		this.injectViews();
	}

	private void injectViews() {
		// This view's injector is the current notifier only while the view registers; the previous
		// notifier is then put back.
		final ViewInjector previousValue = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener(this);
		ViewInjector.replaceNotifier(previousValue);
	}

	@Override
	public final void onViewChanged(final ViewFinder root) {
		this.speakerButton = ((ToggleButton) root.findViewById(R.id.call_speaker_btn));
		this.muteButton = ((ToggleButton) root.findViewById(R.id.call_mute_btn));

		if (this.speakerButton != null) {
			this.speakerButton.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View view) {
					AudioCallActiveView_.this.toggleSpeaker();
				}
			});
		}

		if (this.muteButton != null) {
			this.muteButton.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View view) {
					AudioCallActiveView_.this.toggleMute();
				}
			});
		}

		// Called after both buttons are assigned, because setupLayout's updateButtons uses them.
		this.setupLayout();
	}

	@Override
	public final void onFinishInflate() {
		if (!this.inflated) {
			this.inflated = true;
			inflate(this.getContext(), R.layout.view_audio_call_active, this);
			this.injector.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
