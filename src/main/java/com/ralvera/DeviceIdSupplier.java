/*
 * Reads the SIM country from PhoneNumberHelper on each get call. It returns an absent Optional
 * when StringUtils2.isEmpty reports the value as empty, and otherwise wraps it. No other device
 * value is read.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

public final class DeviceIdSupplier implements Supplier<Optional<String>> {
    private final Context context;

    public DeviceIdSupplier(Context context) {
        this.context = context;
    }

    @Override
    public final Optional<String> get() {
        final String simCountry = PhoneNumberHelper.getSimCountry(context);

        return StringUtils2.isEmpty(simCountry) ? Optional.<String>absent() : Optional.of(simCountry);
    }
}
