package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for the androidx fragment library's FragmentActivity (served only by Google's Maven,
 * not Maven Central), which Play services 17's GoogleApiAvailability refers to: an Activity, with
 * no members (the app's activities are of the support library, so the error dialog path never
 * takes the androidx one).
 */
public class FragmentActivity extends Activity {
}
