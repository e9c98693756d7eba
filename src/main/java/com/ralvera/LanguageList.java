/*
 * Shares one language list across the process. The list is built from the languages resource the
 * first time the supplier is read, sorted with English first, and cached after that. getInstance
 * publishes a single instance, and every caller receives that same instance.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import com.google.common.base.Supplier;

public final class LanguageList {
    /**
     * The supplier is memoized, so the resource is parsed only on the first get().
     */
    public final Supplier<ImmutableList<Language>> languages;

    private static final AtomicReference<LanguageList> INSTANCE = new AtomicReference<>();


    private LanguageList(final Context context) {
        languages = Suppliers.memoize(new LanguagesSupplier(context));
    }

    /**
     * Once an instance is published, the null check skips the lock. Inside the lock a new instance
     * is still built, and compare-and-set keeps whichever was published first. A losing thread
     * adopts the stored instance, and its context is dropped.
     */
    public static LanguageList getInstance(final Context context) {
        LanguageList languageList = INSTANCE.get();
        if (languageList == null) {
            synchronized (LanguageList.class) {
                languageList = new LanguageList(context);
                if (!INSTANCE.compareAndSet(null, languageList)) {
                    languageList = INSTANCE.get();
                }
            }
        }
        return languageList;
    }

    final class LanguagesSupplier implements Supplier<ImmutableList<Language>> {
        private final Context context;


        public LanguagesSupplier(Context context) {
            this.context = context;
        }

        /**
         * Creates one Language per code in the resource array and sorts them with English first.
         * The list is copied into an immutable list, so callers can't change the cached result.
         */
        @Override public final ImmutableList<Language> get() {
            String[] languagesSrc = context.getResources().getStringArray(R.array.languages);

            ArrayList<Language> languages = Lists.newArrayListWithExpectedSize(languagesSrc.length);
            for (String langStr : languagesSrc) {
                Language language = Language.of(langStr);
                languages.add(language);
            }
            Collections.sort(languages);
            return ImmutableList.copyOf(languages);
        }
    }
}
