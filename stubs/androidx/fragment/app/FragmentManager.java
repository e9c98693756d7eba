package androidx.fragment.app;

/**
 * Stand-in for the androidx fragment library's FragmentManager (served only by Google's Maven, not
 * Maven Central), which Play services 17's GoogleApiAvailability refers to; no members are called.
 */
public abstract class FragmentManager {
}
