/*
 * Binds the wallet tab screen's progress bar, pager and tab strip once its view exists, then calls
 * connectWallet. onCreate puts this fragment's injector in place as the current notifier while it
 * registers itself and runs super.onCreate, then restores the previous one. onViewCreated has the
 * injector report the new view, which leads to onViewChanged reading views through findViewById on
 * rootView.
 */
package com.ralvera.android.ui.wallet.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralvera.android.ui.util.view.PagerSlidingTabStrip;
import com.ralvera.WalletTabsFragment;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Wallet fragment with its views bound after creation
 */
public final class WalletFragment_ extends WalletTabsFragment implements ViewFinder, InjectionTarget {

    /* Members */

    private static final Logger log = LoggerFactory.getLogger(WalletFragment_.class);
    /**
     * Per-fragment injector that notifies this fragment when its view is ready.
     */
    private final ViewInjector injector = new ViewInjector();
    private android.view.View rootView;

    /* Overriden methods */

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used when there is one; otherwise fragment_wallet is inflated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(com.ralvera.android.R.layout.fragment_wallet, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped for this fragment's injector around the registration and
        // super.onCreate, then put back.
        ViewInjector previousInjector = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousInjector);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notified after super so that rootView and its children exist when onViewChanged looks
        // them up.
        injector.notifyViewChanged((ViewFinder) this);
    }
    
    /* public methods */

    @Override
    public View findViewById(int id) {
        // Returns null before the view is created and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference keeps a destroyed view from being held.
        rootView = null;
        super.onDestroyView();
    }

    /* Views available */
    @Override
    public void onViewChanged(ViewFinder viewFinder) {
        // These inherited fields are filled before connectWallet, which runs only after all three
        // lookups.
        this.progressBar = (ProgressBar) viewFinder.findViewById(com.ralvera.android.R.id.spinner);
        this.viewPager = (ViewPager) viewFinder.findViewById(com.ralvera.android.R.id.pager);
        this.tabStrip = (PagerSlidingTabStrip) viewFinder.findViewById(com.ralvera.android.R.id.tabs);
        connectWallet();
    }

}
