/*
 * Builds the catalogue of filter options once, when the class is first loaded: language, length
 * and country groups, each a list of display label and movie predicate pairs. mergeDuplicates
 * folds a flat selection into one predicate per field for a query. groupByFilterGroup goes the
 * other way, mapping a stored predicate list back onto catalogue options by equality.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.movie.filter.FilterGroup;
import com.ralvera.android.ui.movie.filter.VideoLength;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class MovieFilterOptions {

    public static final ImmutableMap<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>> groupedFilters;

    static {
        // The application instance must already exist when this class is first used.
        final Context context = WiperApplication.getInstance().getApplicationContext();

        ImmutableMap.Builder<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>> mb =
                ImmutableMap.builder();

        //Language
        final ImmutableList<Language> languages = LanguageList.getInstance(context).languages.get();
        final List<ImmutablePair<String, TMoviePredicate>> languageFilters = Lists.newArrayListWithCapacity(languages.size());
        for (final Language language : languages) {
            // One option per language; its predicate matches a one-element set holding that
            // locale's language code, e.g. {fr}.
            languageFilters.add(
                    ImmutablePair.<String, TMoviePredicate>of(
                            StringUtils2.capitalize(language.locale.getDisplayLanguage()),
                            TMoviePredicate.inLocales(Collections.singleton(language.locale.getLanguage()))
                    ));
        }
        mb.put(FilterGroup.LANGUAGE, ImmutableList.copyOf(languageFilters));

        //Length
        final ImmutableList.Builder<ImmutablePair<String, TMoviePredicate>> lengthFilters =
                ImmutableList.builder();
        for (final VideoLength length : VideoLength.values()) {
            final int minutes = length.getValue();
            // OVER_120 alone uses longerThan; every other length uses shorterThan its limit.
            if (length == VideoLength.OVER_120) {
                lengthFilters.add(
                        ImmutablePair.<String, TMoviePredicate>of(
                                context.getString(length.getLabel(), minutes),
                                TMoviePredicate.longerThan(minutes * 60)
                        ));
            } else {
                lengthFilters.add(
                        ImmutablePair.<String, TMoviePredicate>of(
                                context.getString(length.getLabel(), minutes),
                                TMoviePredicate.shorterThan(minutes * 60)
                        ));
            }
        }
        mb.put(FilterGroup.LENGTH, lengthFilters.build());

        //Country
        final ImmutableList<Country> countries = CountryList.getInstance(context).getCountries();
        final List<ImmutablePair<String, TMoviePredicate>> countryFilters = Lists.newArrayListWithCapacity(countries.size());
        for (final Country country : countries) {
            // Mirrors the language group, using each locale's country code.
            countryFilters.add(
                    ImmutablePair.<String, TMoviePredicate>of(
                            StringUtils2.capitalize(country.locale.getDisplayCountry()),
                            TMoviePredicate.inCountries(Collections.singleton(country.locale.getCountry()))
                    ));
        }
        mb.put(FilterGroup.COUNTRY, ImmutableList.copyOf(countryFilters));

        groupedFilters = mb.build();
    }

    public static ImmutableList<TMoviePredicate> mergeDuplicates(Iterable<TMoviePredicate> filterData) {
        Map<TMoviePredicate.Field, List<TMoviePredicate>> groupedPredicates =
                CollectionUtils2.groupBy(filterData, TMoviePredicate.fieldExtractor);
        // Starts empty and grows by concatenation, one field group at a time.
        Iterable<TMoviePredicate> flatData = new HashSet<TMoviePredicate>();

        for (Map.Entry<TMoviePredicate.Field, List<TMoviePredicate>> group : groupedPredicates.entrySet()) {
            List<TMoviePredicate> predicates = group.getValue();
            // Several predicates on one field become one holding all their values, with the first
            // one's relation; e.g. inLocales {en} and inLocales {fr} give one locale predicate
            // with values en and fr.
            if (predicates.size() > 1) {
                Iterable<Object> values =
                        CollectionUtils2.<TMoviePredicate, Object>flatMap(predicates, TMoviePredicate.iterableValueExtractor);
                TMoviePredicate original = predicates.iterator().next();

                flatData = CollectionUtils.concat(flatData,
                        Collections.singleton(TMoviePredicate.create(original.relation, original.field, Lists.newArrayList(values))));
            } else {
                // A field with a single predicate passes through unchanged.
                flatData = CollectionUtils.concat(flatData, predicates);
            }
        }
        return ImmutableList.copyOf(flatData);
    }

    public static Map<FilterGroup, HashSet<ImmutablePair<String, TMoviePredicate>>>
                                groupByFilterGroup(List<TMoviePredicate> predicates) {
        Map<FilterGroup, HashSet<ImmutablePair<String, TMoviePredicate>>> out = Maps.newHashMap();

        // A set, so a value repeated across predicates collapses into one one-value predicate.
        Set<TMoviePredicate> compactPredicates = new HashSet<TMoviePredicate>();
        for (TMoviePredicate predicate : predicates) {
            // Each value is split out as a one-value set, so it can equal a catalogue predicate
            // (inLocales / inCountries hold a Set).
            if (predicate.value instanceof Collection) {
                for (Object value : (Collection) predicate.value) {
                    compactPredicates.add(
                            TMoviePredicate.create(predicate.relation, predicate.field, Collections.singleton(value)));
                }
            } else {
                compactPredicates.add(predicate);
            }
        }

        for (final TMoviePredicate predicate : compactPredicates) {
            // Predicates that belong to no group are skipped.
            for (final FilterGroup group : FilterGroup.getByPredicate(predicate).asSet()) {
                HashSet<ImmutablePair<String, TMoviePredicate>> options = out.get(group);

                // Finds the catalogue option whose predicate equals this one; a predicate with no
                // matching option adds nothing.
                final Iterable<ImmutablePair<String, TMoviePredicate>> filter =
                        CollectionUtils.tryFind(groupedFilters.get(group),
                                Predicates.compose(
                                        Predicates.equalTo(predicate),
                                        FunctionCombinators.entryValue()
                                )).asSet();

                for (final ImmutablePair<String, TMoviePredicate> option : filter) {
                    // A group gets a map entry only once it has a matching option, so a group with
                    // no selection has no entry.
                    if (options == null) options = new HashSet<ImmutablePair<String, TMoviePredicate>>();
                    options.add(option);
                    out.put(group, options);
                }
            }
        }
        return out;
    }
}
