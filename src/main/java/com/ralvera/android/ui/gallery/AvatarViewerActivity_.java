/*
 * Subclass that wires up the avatar viewer: it reads the account, images and page extras, sets the
 * layout, and finds the gallery and spinner. Extras are read before the base onCreate and read
 * again when the intent is replaced, so loading finds the account field already set. Setting the
 * content view makes the injector call onViewChanged, which assigns the views and calls setupViews
 * to start loading. The intent builder adds page and account extras and picks how to launch.
 */
package com.ralvera.android.ui.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.account.AccountParcelable;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class AvatarViewerActivity_ extends AvatarViewerActivity implements ViewFinder, InjectionTarget {
  private static final Logger logger = LoggerFactory.getLogger(AvatarViewerActivity_.class);

  /**
   * Callers set the account through withAccount; loadAvatars in the base class reads that field.
   */
  public static AvatarViewerActivity_.AvatarViewerIntentBuilder intentBuilder(Context context) {
    return new AvatarViewerActivity_.AvatarViewerIntentBuilder(context);
  }

  /**
   * Reads the same keys the builder writes, and a missing key leaves its field unchanged. The
   * account key is read here but not in the editor, which loads the current user's album.
   */
  private void readExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("com.ralvera.android.images")) {
        images = extras_.getParcelableArrayList("com.ralvera.android.images");
      }

      if (extras_.containsKey("com.ralvera.android.page")) {
        page = ((Optional) (extras_.getSerializable("com.ralvera.android.page")));
      }

      if (extras_.containsKey("com.ralvera.android.account")) {
        account = ((AccountParcelable) (extras_.getParcelable("com.ralvera.android.account")));
      }

    }
  }

  /**
   * The gallery view must be assigned before setupViews, which loads the album and reads the
   * gallery's position.
   */
  @Override
  public final void onViewChanged(ViewFinder finder) {
    spinner = ((ProgressWheel) (finder.findViewById(R.id.progress)));
    galleryView = ((GalleryZoomableView) (finder.findViewById(R.id.gallery_view)));
    setupViews();
  }

  /**
   * Installs this injector as notifier only while the base onCreate runs, then restores the
   * previous one. The layout is set last, which triggers onViewChanged.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    final ViewInjector previousViewInjector = ViewInjector.replaceNotifier(injector);
    ViewInjector.registerOnViewChangedListener(this);
    // Runs before the base onCreate so the extras fields are ready when it runs.
    readExtras();
    super.onCreate(savedInstanceState);
    ViewInjector.replaceNotifier(previousViewInjector);
    setContentView(R.layout.activity_image_viewer);
  }

  /**
   *we use event.getRepeatCount() to only allow the callback to be invoked once
   *even if there are multiple repeat events.
   */
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    if(SdkVersionHelper.getSdkInt() < 5) {
      if(keyCode == 4 && event.getRepeatCount() == 0) {
        onBackPressed();
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Only up navigation is handled here; it closes the viewer, and any other item goes to the
   * superclass.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Installed during onCreate and notified by each setContentView overload.
   */
  private final ViewInjector injector = new ViewInjector();

  @Override
  public final void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector.notifyViewChanged(this);
  }

  @Override
  public final void setContentView(View view) {
    super.setContentView(view);
    injector.notifyViewChanged(this);
  }

  @Override
  public final void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector.notifyViewChanged(this);
  }

  /**
   * Keeps the extras fields matching the intent that replaced the original one.
   */
  @Override
  public final void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    readExtras();
  }

  /**
   * Builds the viewer's launch intent with optional page and account extras.
   */
  public static final class AvatarViewerIntentBuilder extends ActivityIntentBuilder<AvatarViewerActivity_.AvatarViewerIntentBuilder> {
    private Fragment fragment;

    private android.support.v4.app.Fragment supportFragment;

    public AvatarViewerIntentBuilder(Context context) {
      super(context, AvatarViewerActivity_.class);
    }

    /**
     * Stored under the page key that readExtras reads back as an Optional.
     */
    public AvatarViewerActivity_.AvatarViewerIntentBuilder withPage(Optional<String> page) {
      return super.extra("com.ralvera.android.page", page);
    }

    /**
     * The Parcelable is stored under the account key that readExtras reads back.
     */
    public AvatarViewerActivity_.AvatarViewerIntentBuilder withAccount(AccountParcelable account) {
      return super.extra("com.ralvera.android.account", account);
    }

    /**
     * Tries a support fragment, then a framework fragment, then an Activity context, and for any
     * other context falls back to a plain start with no result. The options bundle is passed only
     * from API level 16.
     */
    @Override
    public void startForResult(int requestCode) {
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment!= null) {
          if (Build.VERSION.SDK_INT >= 16) {
            fragment.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment.startActivityForResult(intent, requestCode);
          }
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            if (Build.VERSION.SDK_INT >= 16) {
              context.startActivity(intent, lastOptions);
            } else {
              context.startActivity(intent);
            }
          }
        }
      }
    }

  }

}
