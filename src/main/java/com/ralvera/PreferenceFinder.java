/*
 * Looks up a preference by key in a preference group and gives an Optional, absent when the key is
 * not found.
 */
package com.ralvera;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.google.common.base.Optional;

final class PreferenceFinder implements BinaryFunction {
    public static final BinaryFunction<PreferenceGroup, String, Optional<Preference>> FIND_PREFERENCE = new PreferenceFinder();


    private PreferenceFinder() {
    }

    @Override
    public final Object apply2(final Object group, final Object key) {
        // Arguments must be a PreferenceGroup and a String, or the casts throw ClassCastException.
        return Optional.fromNullable(((PreferenceGroup)group).findPreference((String) key));
    }
}
