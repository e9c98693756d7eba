/*
 * Subclass that wires up the avatar editor: it reads launch extras, sets the layout, finds the
 * gallery and spinner, and routes menu items to the primary and delete actions. Extras are read
 * before the base onCreate and read again when the intent is replaced. Setting the content view
 * makes the injector call onViewChanged, which assigns the views and calls setupViews, and that
 * starts avatar loading. The intent builder launches the editor with an optional page extra.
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
import android.view.Menu;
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
public final class AvatarEditorActivity_ extends AvatarEditorActivity implements ViewFinder, InjectionTarget {
  private static final Logger logger = LoggerFactory.getLogger(AvatarEditorActivity_.class);

  public static AvatarEditorActivity_.AvatarEditorIntentBuilder intentBuilder(Context context) {
    return new AvatarEditorActivity_.AvatarEditorIntentBuilder(context);
  }

  /**
   * Each field is set only when its key is present, so a missing key leaves the earlier value
   * untouched.
   */
  private void readExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("com.ralvera.android.account")) {
        account = ((AccountParcelable) (extras_.getParcelable("com.ralvera.android.account")));
      }

      if (extras_.containsKey("com.ralvera.android.images")) {
        images = extras_.getParcelableArrayList("com.ralvera.android.images");
      }

      if (extras_.containsKey("com.ralvera.android.page")) {
        page = ((Optional) (extras_.getSerializable("com.ralvera.android.page")));
      }

    }
  }

  /**
   * Views must be assigned before setupViews, because loading avatars uses the gallery view.
   */
  @Override
  public final void onViewChanged(ViewFinder finder) {
    spinner = ((ProgressWheel) (finder.findViewById(R.id.progress)));
    galleryView = ((GalleryZoomableView) (finder.findViewById(R.id.gallery_view)));
    setupViews();
  }

  /**
   * Extras are read before the base onCreate, so account, images and page are already set when it
   * runs.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    final ViewInjector previousViewInjector = ViewInjector.replaceNotifier(injector_);
    ViewInjector.registerOnViewChangedListener(this);
    readExtras();
    super.onCreate(savedInstanceState);
    ViewInjector.replaceNotifier(previousViewInjector);
    setContentView(R.layout.activity_image_viewer);
  }

  /**
   * Inflates the editor menu, whose make-primary and delete items are enabled in
   * onPrepareOptionsMenu.
   */
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_image_editor, menu);
    return super.onCreateOptionsMenu(menu);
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
   * handled starts true, so only the default branch asks the superclass.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.menu_primary:
        setPrimaryAvatar();
        break;
      case R.id.menu_delete:
        deleteSelectedAvatar();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * This injector is installed during onCreate and notified by each setContentView overload.
   */
  private final ViewInjector injector_ = new ViewInjector();

  @Override
  public final void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    injector_.notifyViewChanged(this);
  }

  @Override
  public final void setContentView(View view) {
    super.setContentView(view);
    injector_.notifyViewChanged(this);
  }

  @Override
  public final void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    injector_.notifyViewChanged(this);
  }

  /**
   * Re-reading here keeps the extras fields in step with the replacement intent.
   */
  @Override
  public final void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    readExtras();
  }

  /**
   * Builds the editor's launch intent and picks how to start it.
   */
  public static final class AvatarEditorIntentBuilder extends ActivityIntentBuilder<AvatarEditorActivity_.AvatarEditorIntentBuilder> {
    private Fragment fragment;

    private android.support.v4.app.Fragment supportFragment;

    public AvatarEditorIntentBuilder(Context context) {
      super(context, AvatarEditorActivity_.class);
    }

    /**
     * Stores the Optional page under the key readExtras reads it from.
     */
    public AvatarEditorActivity_.AvatarEditorIntentBuilder withPage(Optional<String> page) {
      return super.extra("com.ralvera.android.page", page);
    }

    /**
     * Uses the same launch order as the viewer builder: support fragment, framework fragment,
     * Activity context, then a plain start. The options bundle is passed only from API level 16.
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
