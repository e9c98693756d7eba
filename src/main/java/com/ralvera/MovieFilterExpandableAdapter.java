/*
 * Backs an expandable filter list with one group per filter category and one child per option,
 * where each option is a display label paired with a movie predicate. The option catalogue comes
 * from MovieFilterOptions, narrowed to the languages and countries reported by the server's
 * settings, and is rebuilt whenever CountryLanguageSync notifies its observer. The current
 * selection is loaded from the stored options entry under the movie_filter key. Each
 * notifyDataSetChanged merges the selected predicates and writes them back through the options
 * sync adapter when they differ from the last known list. clear detaches the observer and clears
 * the sync.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.ui.movie.filter.FilterGroup;
import com.ralvera.android.ui.movie.view.MovieFilterChildItemView;
import com.ralvera.android.ui.movie.view.MovieFilterGroupItemView;
import com.ralvera.core.struct.TFullOption;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class MovieFilterExpandableAdapter extends BaseExpandableListAdapter implements Clearable {

    private static final String FILTER_OPTION = "movie_filter";

    /**
     * Takes an option's display label, used to list the selected options in a group header.
     */
    private final Function<ImmutablePair<String, TMoviePredicate>, String> labelExtractor =
            new Function<ImmutablePair<String, TMoviePredicate>, String>() {
                @Override public String apply(@Nonnull final ImmutablePair<String, TMoviePredicate> input) {
                    return input.getLeft();
                }
            };

    private final Observer<CountryLanguageSync> filterObserver;
    private final ServiceFactory serviceFactory;
    private final CountryLanguageSync countryLanguageSync;

    /** Full set of filter options */
    Map<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>> groupedOptions;
    /** Represents filters that were applied to current feed */
    public Map<FilterGroup, HashSet<ImmutablePair<String, TMoviePredicate>>> selectedFilters;
    /**
     * Last predicate list loaded or synced; compared with the merged selection so an unchanged
     * selection sends no sync.
     */
    private List<TMoviePredicate> filterPredicates = Collections.emptyList();

    public MovieFilterExpandableAdapter(final WiperClient2 client) {
        filterObserver = new FilterObserver();
        serviceFactory = Checks.notNull(client.serviceFactory);
        MovieManager facade = client.getFacade();
        countryLanguageSync = new CountryLanguageSync(facade.clientApi, facade.filterSettings);
        countryLanguageSync.addObserver(filterObserver);

        // Options must exist before reloadFilters, which calls notifyDataSetChanged;
        // selectedFilters stays null until reloadFilters sets it, and the notifyDataSetChanged
        // override reads it.
        groupedOptions = buildOptions(countryLanguageSync);

        reloadFilters();
    }

    /** Keeps only the options whose values contain at least one of the given codes */
    private static ImmutableList<ImmutablePair<String, TMoviePredicate>>
            filterOptions(final ImmutableList<ImmutablePair<String, TMoviePredicate>> options,
                          final Set<String> commonCountryCodes) {
        // Turns an option's predicate values into strings for matching against the code set; e.g.
        // codes {en, fr} keep an option whose values are {fr} and drop one whose values are {de}.
        final Function<ImmutablePair<String, TMoviePredicate>, Iterable<String>> valuesProducer =
                new Function<ImmutablePair<String, TMoviePredicate>, Iterable<String>>() {
                    @Override public Iterable<String> apply(final ImmutablePair<String, TMoviePredicate> option) {
                        final Iterable<?> values = TMoviePredicate.iterableValueExtractor.apply(option.getValue());
                        return FluentIterable.from(values).transform(Functions.toStringFunction());
                    }
                };

        return ImmutableList.copyOf(
                CollectionUtils.filter(options,
                        Predicates.compose(PredicateFactories.<String>containsAny(commonCountryCodes), valuesProducer)
        ));
    }

    private static Map<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>>
                                                        buildOptions(final CountryLanguageSync sync) {
        // Both stay absent when no settings are stored, and then the catalogue is returned
        // unchanged.
        Optional<Set<String>> languageCodes = Optional.absent();
        Optional<Set<String>> countryCodes = Optional.absent();
        // The server's predicate settings list the languages and countries movies exist for.
        for (GetPredicatesSettings.GetPredicatesSettingsResult settings : sync.settings.get().asSet()) {
            languageCodes = Optional.fromNullable(settings.getLanguages());
            countryCodes = Optional.fromNullable(settings.getCountryCodes());
        }

        final ImmutableMap.Builder<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>>
                groupedOptions = ImmutableMap.builder();

        for (final Map.Entry<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>> entry
                : MovieFilterOptions.groupedFilters.entrySet()) {
            // Only the language and country groups are narrowed, and only when the matching code
            // list was reported; a null list keeps the full group.
            if (entry.getKey() == FilterGroup.LANGUAGE && languageCodes.isPresent()) {
                groupedOptions.put(FilterGroup.LANGUAGE, filterOptions(entry.getValue(), languageCodes.get()));
            } else if (entry.getKey() == FilterGroup.COUNTRY && countryCodes.isPresent()) {
                groupedOptions.put(FilterGroup.COUNTRY, filterOptions(entry.getValue(), countryCodes.get()));
            } else {
                groupedOptions.put(entry);
            }

        }

        return groupedOptions.build();
    }

    public static FilterGroup getGroupAt(int groupPosition) {
        return FilterGroup.getByIndex(groupPosition);
    }

    private Set<ImmutablePair<String, TMoviePredicate>> getSelected(final int groupPosition) {
        final FilterGroup filterGroup = getGroupAt(groupPosition);
        Set<ImmutablePair<String, TMoviePredicate>> grouped = selectedFilters.get(filterGroup);
        // A group with no selection gets an empty set, so callers can test contains without a null
        // check.
        return grouped == null ? Collections.<ImmutablePair<String, TMoviePredicate>>emptySet() : grouped;
    }

    public ImmutablePair<String, TMoviePredicate> getOption(final int groupPosition,
                                                            final int childPosition) {
        return groupedOptions.get(getGroupAt(groupPosition)).get(childPosition);
    }

    public void reloadFilters() {
        final Optional<TFullOption> option =
                Optional.fromNullable(serviceFactory.getOptionsSyncAdapter().options.get(FILTER_OPTION));
        if (option.isPresent()) {
            // The stored value is cast to MovieQuery, so the entry must hold one.
            MovieQuery query = (MovieQuery) option.get().value;
            filterPredicates = query.getPredicates();
            // Predicates that match no catalogue option are dropped while grouping, so the merged
            // selection can differ from filterPredicates and then be synced back.
            selectedFilters = MovieFilterOptions.groupByFilterGroup(query.getPredicates());
        } else {
            filterPredicates = Collections.emptyList();
            selectedFilters = Maps.newHashMap();
        }
        // Refreshes the views and, through the override below, syncs only if the regrouped
        // selection differs from the loaded list.
        notifyDataSetChanged();
    }

    @Override public void clear() {
        // Stops settings updates from rebuilding options before the sync object is cleared.
        countryLanguageSync.removeObserver(filterObserver);
        countryLanguageSync.clear();
    }

    @Override public Object getChild(final int groupPosition, final int childPosition) {
        return getOption(groupPosition, childPosition);
    }

    @Override public long getChildId(final int groupPosition, final int childPosition) {
        // Groups are 1000 ids apart, e.g. group 2, child 5 gives 2005; ids stay distinct while a
        // group has fewer than 1000 options, which hasStableIds relies on.
        return getGroupId(groupPosition) +childPosition;
    }

    @Override public View getChildView(final int groupPosition,
                                       final int childPosition,
                                       final boolean isLastChild,
                                       final View convertView,
                                       final ViewGroup parent) {
        MovieFilterChildItemView view;
        if (convertView == null) {
            view = MovieFilterChildItemView.create(parent.getContext());
        } else {
            // Assumes any recycled child view was created by this method.
            view = (MovieFilterChildItemView) convertView;
        }
        final ImmutablePair<String, TMoviePredicate> option = getOption(groupPosition, childPosition);
        // The checked state comes from pair equality, so both the label and the predicate must
        // match a selected option.
        view.bindValue(option.getLeft(), getSelected(groupPosition).contains(option));
        return view;
    }

    @Override public int getChildrenCount(final int groupPosition) {
        return groupedOptions.get(getGroupAt(groupPosition)).size();
    }

    @Override public Object getGroup(final int groupPosition) {
        return getGroupAt(groupPosition);
    }

    @Override public int getGroupCount() {
        return groupedOptions.size();
    }

    @Override public long getGroupId(final int groupPosition) {
        return 1000L *groupPosition;
    }

    @Override public View getGroupView(final int groupPosition,
                                       final boolean isExpanded,
                                       final View convertView,
                                       final ViewGroup parent) {
        final Context context = parent.getContext();
        final FilterGroup group = getGroupAt(groupPosition);

        MovieFilterGroupItemView view;
        // instanceof also rejects null, so a fresh view is created when none is recycled.
        if (convertView instanceof MovieFilterGroupItemView) {
            view = (MovieFilterGroupItemView) convertView;
        } else {
            view = MovieFilterGroupItemView.create(context);
        }

        final String selectedOptions =
                CollectionUtils2.join(CollectionUtils.transform(getSelected(groupPosition), labelExtractor), ", ");

        view.bind(
                context.getString(group.getLabel()),
                StringUtils2.isEmpty(selectedOptions) ? context.getString(R.string.movie_filter_any) : selectedOptions,
                isExpanded);
        return view;
    }

    @Override public boolean hasStableIds() {
        return true;
    }

    @Override public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    @Override public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        //Apply changes to filter predicate when adapter is updated with user changes
        final ImmutableList<TMoviePredicate> predicates =
                MovieFilterOptions.mergeDuplicates(CollectionUtils.transform(CollectionUtils.concat(selectedFilters.values()),
                        FunctionCombinators.entryValue()));
        // The comparison is order-sensitive; a sync is sent only on a change, and filterPredicates
        // is updated before sending.
        if (!CollectionUtils.elementsEqual(filterPredicates, predicates)) {
            filterPredicates = predicates;
            final MovieQuery query = MovieQuery.withPredicates(predicates);
            final OptionsSyncAdapter api = serviceFactory.getOptionsSyncAdapter();
            final Options update = new Options();
            // The update carries only the filter entry.
            update.set(FILTER_OPTION, query);
            api.syncOptions(update);
        }
    }

    final class FilterObserver implements Observer<CountryLanguageSync> {

        @Override public void handleUpdate(@Nonnull CountryLanguageSync value) {
            // Options are built on the calling thread; only the swap and refresh are posted
            // through MainThreadExecutor, matching the thread where the list reads groupedOptions.
            final Map<FilterGroup, ImmutableList<ImmutablePair<String, TMoviePredicate>>>
                newOptions = buildOptions(value);

            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override public void run() {
                    groupedOptions = newOptions;
                    notifyDataSetChanged();
                }
            });
        }

    }//class FilterObserver
}
