/*
 * Connects the transaction detail screen to its intent and layout. onCreate reads the four string
 * extras, runs the parent setup with its own view injector in place, restores the previous one,
 * then sets the layout. Each setContentView variant notifies the injector, which calls
 * onViewChanged to find the text views and run bindViews. The nested IntentBuilder writes the same
 * four extra keys that readIntentExtras reads and launches the screen from a fragment, an activity
 * or a plain context.
 */
package com.ralvera.android.ui.wallet.activity;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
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
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

@SuppressLint("Registered")
public final class AdvancedTransactionDetailsActivity_
  extends AdvancedTransactionDetailsActivity
  implements ViewFinder, InjectionTarget
{


  /**
   * Per-activity notifier; every setContentView variant asks it to report the new views.
   */
  private final ViewInjector injector = new ViewInjector();

  public static AdvancedTransactionDetailsActivity_.IntentBuilder newBuilder(Context context) {
    return new AdvancedTransactionDetailsActivity_.IntentBuilder(context);
  }

  /**
   * Keys must match the builder's; a missing key leaves its field unchanged, null on first
   * creation.
   */
  private void readIntentExtras() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("com.ralvera.android.transactionTo")) {
        transactionTo = extras_.getString("com.ralvera.android.transactionTo");
      }
      if (extras_.containsKey("com.ralvera.android.transactionStatus")) {
        transactionStatus = extras_.getString("com.ralvera.android.transactionStatus");
      }
      if (extras_.containsKey("com.ralvera.android.transactionID")) {
        transactionId = extras_.getString("com.ralvera.android.transactionID");
      }
      if (extras_.containsKey("com.ralvera.android.transactionFrom")) {
        transactionFrom = extras_.getString("com.ralvera.android.transactionFrom");
      }
    }
  }

  @Override
  public final void onViewChanged(ViewFinder finder) {
    statusView = ((TextView) finder.findViewById(R.id.status_view));
    toView = ((TextView) finder.findViewById(R.id.to_view));
    idView = ((TextView) finder.findViewById(R.id.id_view));
    fromView = ((TextView) finder.findViewById(R.id.from_view));
    // Views are bound at once, so the extras must already be in the fields.
    bindViews();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Registration and the parent's onCreate run with this activity's injector in place; the
    // previous one is restored afterwards.
    ViewInjector previousViewInjector = ViewInjector.replaceNotifier(injector);
    ViewInjector.registerOnViewChangedListener(this);
    // Read before setContentView so bindViews finds the values.
    readIntentExtras();
    super.onCreate(savedInstanceState);
    ViewInjector.replaceNotifier(previousViewInjector);
    // Setting the layout triggers onViewChanged and therefore bindViews.
    setContentView(R.layout.activity_transaction_details);
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only below SDK level 5 is the first back press (repeat count 0) sent to onBackPressed here;
    // the event still goes on to the superclass.
    if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)) {
      if (event.getRepeatCount() == 0) {
        onBackPressed();
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    boolean handled_ = true;
    switch (item.getItemId()) {
      // The action bar's up button closes the screen.
      case android.R.id.home:
        finish();
        break;
      default:
        handled_ = super.onOptionsItemSelected(item);
    }
    return handled_;
  }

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

  @Override
  public final void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // A new intent refreshes the fields; present keys overwrite, absent keys keep earlier values.
    readIntentExtras();
  }

  /**
   * Chainable builder for the launch intent; intent, context and lastOptions come from the
   * inherited ActivityIntentBuilder.
   */
  public static final class IntentBuilder
    extends ActivityIntentBuilder<AdvancedTransactionDetailsActivity_.IntentBuilder>
  {

    private Fragment fragment;
    private android.support.v4.app.Fragment supportFragment;

    public IntentBuilder(Context context) {
      super(context, AdvancedTransactionDetailsActivity_.class);
    }

    public final AdvancedTransactionDetailsActivity_.IntentBuilder transactionTo(String transactionTo) {
      return super.extra("com.ralvera.android.transactionTo", transactionTo);
    }

    @Override
    public final void startForResult(int requestCode) {
      // Launch target priority: support fragment, then platform fragment, then an Activity
      // context; any other context starts the screen without a request code, so no result can
      // return.
      if (supportFragment!= null) {
        supportFragment.startActivityForResult(intent, requestCode);
      } else {
        if (fragment!= null) {
          // The options bundle is passed only from Jelly Bean on; older levels use the overload
          // without options.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment.startActivityForResult(intent, requestCode, lastOptions);
          } else {
            fragment.startActivityForResult(intent, requestCode);
          }
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              context.startActivity(intent, lastOptions);
            } else {
              context.startActivity(intent);
            }
          }
        }
      }
    }

    public final AdvancedTransactionDetailsActivity_.IntentBuilder transactionStatus(String transactionStatus) {
      return super.extra("com.ralvera.android.transactionStatus", transactionStatus);
    }

    public final AdvancedTransactionDetailsActivity_.IntentBuilder transactionId(String transactionId) {
      // This key ends in "ID", unlike the other three; readIntentExtras uses the same spelling.
      return super.extra("com.ralvera.android.transactionID", transactionId);
    }

    public final AdvancedTransactionDetailsActivity_.IntentBuilder transactionFrom(String transactionFrom) {
      return super.extra("com.ralvera.android.transactionFrom", transactionFrom);
    }

  }

}
