/*
 * Concrete operation list that inflates view_wallet_choose_operation. It uses the same notifier
 * swap in onCreate and fires it from onViewCreated. onViewChanged binds the sticky-header list and
 * calls setupList, which reads the arguments and attaches the adapter.
 */
package com.ralvera;

import org.androidannotations.api.builder.FragmentBuilder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class WalletOperationChooseFragment extends WalletOperationListFragment implements ViewFinder, InjectionTarget {

    private View contentView;
    private final ViewInjector viewNotifier = new ViewInjector();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.view_wallet_choose_operation, container, false);
        }
        return contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current only while registering, then restores the
        // previous one.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(viewNotifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged once the view exists, so the list lookup succeeds.
        viewNotifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void onViewChanged(ViewFinder hasViews) {
        // list must be assigned before setupList, which sets the adapter and click listener on it.
        list = (StickyListHeadersListView) hasViews.findViewById(R.id.list);
        setupList();
    }

    @Override
    public final View findViewById(int id) {
        // Returns null once contentView is gone.
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Cleared before the superclass teardown so late lookups return null.
        contentView = null;
        super.onDestroyView();
    }

    public static final class ChooseOperationBuilder extends FragmentBuilder<ChooseOperationBuilder, WalletOperationListFragment> {

        @Override
        public WalletOperationListFragment build() {
            // Instances from this builder carry only the builder's args. The wallet and operation
            // types are added by newInstance.
            final WalletOperationChooseFragment fragment = new WalletOperationChooseFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

}
