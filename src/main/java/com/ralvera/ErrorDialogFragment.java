/*
 * Shows a ready-made Dialog inside a DialogFragment and forwards its cancel event to an optional
 * listener, doing nothing on cancel when no listener was given.
 */
package com.ralvera;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ErrorDialogFragment
  extends DialogFragment
{
  private Dialog dialog = null;
  private DialogInterface.OnCancelListener cancelListener = null;
  
  public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener)
  {
    ErrorDialogFragment fragment = new ErrorDialogFragment();
    Checks.checkNotNull(dialog, "Cannot display null dialog");
    // The dialog's own cancel and dismiss listeners are cleared so that only the fragment reacts
    // to those events.
    dialog.setOnCancelListener(null);
    dialog.setOnDismissListener(null);
    fragment.dialog = dialog;
    if (cancelListener != null) {
      fragment.cancelListener = cancelListener;
    }
    return fragment;
  }
  
  public final void onCancel(DialogInterface dialog)
  {
    if (this.cancelListener != null) {
      this.cancelListener.onCancel(dialog);
    }
  }
  
  public final Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // A fragment recreated by the framework has no dialog, since the field is never saved, so
    // showsDialog is turned off rather than showing null.
    if (this.dialog == null) {
      setShowsDialog(false);
    }
    return this.dialog;
  }
  
  public final void show(FragmentManager manager, String tag)
  {
    super.show(manager, tag);
  }
}
