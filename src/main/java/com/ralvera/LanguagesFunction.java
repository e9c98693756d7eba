/*
 * Pulls the language list out of a predicates-settings result; the untyped input is cast, so an
 * input of any other type fails with a ClassCastException.
 */
package com.ralvera;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

public final class LanguagesFunction implements Function {

    final CountryLanguageSync owner;

    public LanguagesFunction(CountryLanguageSync owner) {
        this.owner = owner;
    }

    @Override
    public final Object apply(@Nonnull Object input) {
        GetPredicatesSettings.GetPredicatesSettingsResult settings = (GetPredicatesSettings.GetPredicatesSettingsResult) input;
        return settings.getLanguages();
    }

}
