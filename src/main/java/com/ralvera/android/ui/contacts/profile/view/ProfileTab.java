/*
 * Lists the tabs of a profile screen with their label string resources, and maps between tabs and
 * their positions in a tab list.
 */
package com.ralvera.android.ui.contacts.profile.view;

import com.google.common.collect.Lists;
import com.ralvera.android.R;

import java.util.Arrays;
import java.util.List;

public enum ProfileTab {
		FAVORITES(R.string.profile_tab_favorites),
		PROFILE(R.string.profile_tab_profile);

		/**
		 * All tabs in declaration order, so FAVORITES is at 0 and PROFILE at 1. These are mutable
		 * shared lists, so a caller that changes one changes it for all callers.
		 */
		public final static List<ProfileTab> list = Lists.newArrayList(Arrays.asList(ProfileTab.values()));
		/**
		 * Holds only PROFILE, at index 0.
		 */
		public final static List<ProfileTab> withoutFavorites = Lists.newArrayList(PROFILE);
		
		/**
		 * Compares by identity and returns -1 when the tab is absent, e.g. FAVORITES in
		 * withoutFavorites.
		 */
		public final static int indexOfTab(final List<ProfileTab> list, final ProfileTab tab) {
			for (int i = 0; i < list.size(); i++) {
				if (tab == list.get(i)){
					return i;
				}
			}
			return -1;
		}
		
		public final static int indexOfTab(final ProfileTab tab) {
			return indexOfTab(list, tab);
		}
		
		/**
		 * Returns null instead of throwing for an index outside 0..size-1.
		 */
		public final static ProfileTab tabAtIndex(final List<ProfileTab> list, final int index) {
			if ((index < list.size()) && (index >= 0)){
				return list.get(index);
			} else {
				return null;
			}	
		}

		/**
		 * String resource id for the tab's title.
		 */
		private final int label;

		private ProfileTab(final int label) {
			this.label = label;
		}

		public final int getLabel() {
			return label;
		}		
	}
