/*
 * Pages come from the immutable tab list a subclass supplies, and fragments come from
 * createFragment. Count, titles and tab lookups all read getItems again on every call, so they
 * follow whatever list it returns. The indicators map links each tab item to its indicator view,
 * so an unread count can be pushed to a tab by its position.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.ralvera.android.ui.TabIndicatorView;

import java.util.Locale;
import java.util.Map;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class AbstractTabPagerAdapter<T extends AbstractTabPagerAdapter.TabItem> extends FragmentPagerAdapter {
    /**
     * This class only reads the map, in updateIndicator; entries must be put in from outside for
     * updates to reach any view.
     */
    public final Map<T, TabIndicatorView> indicators = Maps.newHashMap();

    final FragmentManager fragmentManager;
    public final Context context;

    public interface TabItem {
        int getLabel();
        int getIcon();
    }

    public abstract ImmutableList<T> getItems();

    public AbstractTabPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public final Fragment getItem(int position) {
        return createFragment(position);
    }

    public abstract Fragment createFragment(int position);

    public final T getTab(int position) {
        final ImmutableList<T> items = getItems();

        // A negative position or one past the end gives null instead of throwing; for example,
        // with three items, positions 0 to 2 resolve and 3 gives null.
        return position < items.size() && position >= 0 ? items.get(position) : null;
    }

    public final int indexOf(T item) {
        final ImmutableList<T> items = getItems();

        for (int i = 0; i < items.size(); i++) {
            // Items are compared by identity, not equals, so an equal but distinct item gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }

        return -1;
    }

    public final void updateIndicator(int tabIndex, int count) {
        // An out-of-range index gives a null tab, and HashMap looks that up as a null key; with no
        // view stored under it, nothing is updated.
        final TabIndicatorView indicatorView = indicators.get(getTab(tabIndex));

        if (indicatorView != null) {
            indicatorView.setUnreadCount(count);
        }
    }

    @Override
    public final int getCount() {
        return getItems().size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // A label of zero or less means no label and gives an empty title; otherwise the string
        // resource is upper-cased in the default locale, for example "Music" becomes "MUSIC".
        return getTab(position).getLabel() > 0 ? context.getString(getTab(position).getLabel()).toUpperCase(Locale.getDefault()) : "";
    }
}
