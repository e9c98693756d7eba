package com.ralvera;

import com.google.common.base.Optional;

/**
 * Holds the pages of a screen and tells which page's list the search filters now.
 */
public interface FragmentHolder {
    Optional<FilterableAdapter> findCurrentTabController();
}
