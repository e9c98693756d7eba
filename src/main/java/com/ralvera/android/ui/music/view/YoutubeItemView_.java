/*
 * Subclass that inflates the row layout into itself and fills the inherited view fields from it.
 * The constructor swaps in its own ViewInjector, registers this instance with it and then restores
 * the previous one. onFinishInflate inflates once and notifies that injector with this view as the
 * finder. build calls onFinishInflate straight away, so an instance made in code is ready to bind.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class YoutubeItemView_
    extends YoutubeItemView
    implements ViewFinder, InjectionTarget {

  private static final Logger logger = LoggerFactory.getLogger(YoutubeItemView_.class);
  /**
   * Stops a second onFinishInflate call, from build and then from the framework, from inflating
   * the layout twice; super is still called every time.
   */
  private boolean inflated = false;
  private final ViewInjector viewNotifier = new ViewInjector();


  public YoutubeItemView_(Context context) {
    super(context);
    ViewInjector previous = ViewInjector.replaceNotifier(viewNotifier);
    ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
    ViewInjector.replaceNotifier(previous);
  }

  public static YoutubeItemView build(Context context) {
    YoutubeItemView_ instance = new YoutubeItemView_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public final void onViewChanged(ViewFinder finder) {
    // Each field is looked up by id in the inflated layout, including iconView and titleView
    // inherited from EqualizerItemView.
    iconView = ((ImageView) finder.findViewById(R.id.equalizer));
    titleView = ((TextView) finder.findViewById(R.id.title));
    duration = ((TextView) finder.findViewById(R.id.duration));
    overlay = finder.findViewById(R.id.overlay);
    spinner = ((ProgressBar) finder.findViewById(R.id.spinner));
    popupButton = ((ImageButton) finder.findViewById(R.id.popup));
    thumbnail = ((ImageView) finder.findViewById(R.id.thumbnail));
    checkBox = ((CheckBox) finder.findViewById(R.id.checkbox));
  }

  @Override
  public final void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      inflate(getContext(), R.layout.view_youtube_item, this);
      viewNotifier.notifyViewChanged((ViewFinder) this);
    }
    super.onFinishInflate();
  }

}
