/*
 * Hosts the wallet screen's tab pager and its send and receive actions. connectWallet takes the
 * wallet store from the current session, subscribes WalletChangeObserver to its manager, and
 * rebuilds the tabs. Each manager update posts a tab rebuild and a receive-address refresh to the
 * main thread. rebuildTabs fills tabViews with activity, receive and send views when the manager
 * is active, or with a single setup view otherwise, and TabPagerAdapter serves those views by tab
 * index. OperationActions covers QR scanning (its result arrives in onActivityResult), the QR
 * display, copying the receive address, and pasting an address; both send paths end in
 * openCreateTransaction.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.ralvera.utils.observers.Observer;
import org.apache.commons.lang3.StringUtils;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.util.view.PagerSlidingTabStrip;
import com.ralvera.android.ui.wallet.activity.CreateTransactionActivity_;
import com.ralvera.android.ui.wallet.activity.QrCodeActivity_;
import com.ralvera.android.ui.wallet.activity.ScanActivity;
import com.ralvera.android.ui.wallet.view.WalletActivityView_;
import com.ralvera.android.ui.wallet.view.WalletOperationChooseView;
import com.ralvera.android.ui.wallet.view.WalletOperationChooseView_;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletSetupView_;
import com.ralvera.android.ui.wallet.view.WalletTab;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.wallet.data.BitcoinPayment;

import java.util.Map;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Wallet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletTabsFragment extends BaseFragment implements PagedFragment {

    static final Logger logger = LoggerFactory.getLogger(WalletTabsFragment.class);

    /**
     * Every view built here is for BITCOIN.
     */
    private static final WalletType walletType = WalletType.BITCOIN;
    /**
     * Rebuilt from scratch in each rebuildTabs. It is keyed by tab, so tabViewAt maps a pager
     * position through WalletTab.tabAtIndex.
     */
    protected final Map<WalletTab, View> tabViews = Maps.newHashMap();
    public ViewPager viewPager;
    public PagerSlidingTabStrip tabStrip;
    public ProgressBar progressBar;
    /**
     * Null until connectWallet finds a session; onResume calls connectWallet again while it is
     * still null.
     */
    ChatDataSource walletHolder;
    private WalletManager walletManager;
    private final WalletChangeObserver walletObserver = new WalletChangeObserver();
    private final OperationActions operationActions = new OperationActions();
    /**
     * Refreshed at the end of rebuildTabs. getItemPosition reads its currentPosition to decide
     * which page is current.
     */
    private PagerSlidingTabStrip.PageListener tabPageListener;
    /**
     * Used to post observer callbacks onto the main thread before they touch views.
     */
    private final MainThreadExecutor executor = WiperApplication.getInstance().getExecutor();

    /**
     * Returns null when tabViews holds no view for that tab.
     */
    private View tabViewAt(int position) {
        return tabViews.get(WalletTab.tabAtIndex(position));
    }

    /**
     * Refuses to send to the wallet's own current receive address, compared as strings, and shows
     * a toast instead. Otherwise it starts CreateTransactionActivity_ with the recipient, amount
     * and send method as extras. CLEAR_TOP together with SINGLE_TOP reuses an existing instance in
     * the task and closes the activities above it.
     */
    private void openCreateTransaction(Context context, BitcoinPayment paymentRequest,
            Properties.PaymentSendMethod sendMethod) {
        final Address currentAddress = walletHolder.getWallet().currentReceiveAddress();
        final String recipientAddress = paymentRequest.getAddress().toString();
        if (StringUtils.equals(currentAddress.toString(), recipientAddress)) {
            Toast.makeText(getActivity(), R.string.wallet_receive_view_paste_my_toast, Toast.LENGTH_SHORT).show();
        } else {
            Coin amount = paymentRequest.getAmount();
            Intent intent = new Intent(context, CreateTransactionActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.ralvera.android.identifiers", recipientAddress);
            intent.putExtra("com.ralvera.android.amount", amount);
            intent.putExtra("com.ralvera.android.send.method", sendMethod);
            context.startActivity(intent);
        }
    }

    private static void updateReceiveAddress(WalletManager manager) {
        final Wallet wallet = manager.getWallet();
        if (wallet == null) {
            // With no wallet, the shared address is set to an empty string.
            UiUtils.setWalletAddress("");
        } else {
            UiUtils.setWalletAddress(wallet.currentReceiveAddress().toString());
        }
    }

    /**
     * Example: while loading, the tab strip and pager are hidden and the progress bar shows. Once
     * loaded without a wallet, the pager shows the setup view but the tab strip stays hidden.
     */
    private void updateVisibility(boolean loading, boolean hasWallet) {
        ViewUtils.setVisibleOrGone(tabStrip, !loading && hasWallet);
        ViewUtils.setVisibleOrGone(viewPager, !loading);
        ViewUtils.setVisibleOrGone(progressBar, loading);
    }

    final void rebuildTabs() {
        // The page is saved before the adapter is replaced and restored after, so a rebuild keeps
        // the user on the same tab.
        int currentPage = viewPager.getCurrentItem();

        boolean hasWallet = hasWallet();

        updateVisibility(walletManager != null && walletManager.isLoading(), hasWallet);

        final FragmentActivity activity = getActivity();
        // Cleared before refilling, so losing the wallet leaves only the setup view.
        tabViews.clear();
        if (hasWallet) {
            final WalletLedger ledger = walletHolder.ledger;
            tabViews.put(WalletTab.ACTIVITY, WalletActivityView_.create(activity, walletType, ledger));
            tabViews.put(WalletTab.RECEIVE, WalletOperationChooseView_.build(activity, walletType, WalletOperationType.RECEIVE, operationActions));
            tabViews.put(WalletTab.SEND, WalletOperationChooseView_.build(activity, walletType, WalletOperationType.SEND, operationActions));
        } else {
            tabViews.put(WalletTab.ACTIVITY, WalletSetupView_.build(WalletTabsFragment.this, walletType));
        }

        // A new adapter on every rebuild makes the pager instantiate its pages again from the
        // refreshed map.
        final TabPagerAdapter tabsAdapter = new TabPagerAdapter();
        viewPager.setAdapter(tabsAdapter);

        // The count follows the map size: three with a wallet, one without.
        tabStrip.setTabCount(tabViews.size());
        tabStrip.setViewPager(viewPager);
        viewPager.setCurrentItem(currentPage);

        tabPageListener = tabStrip.getPageListener();
    }

    private boolean hasWallet() {
        // True only when a store exists and its manager reports active; this choice drives which
        // views rebuildTabs creates.
        return walletHolder != null && walletHolder.walletManager.isActive();
    }

    final class WalletChangeObserver implements Observer {

        @Override
        public final void handleUpdate(Object object) {
            // The observer is registered only on a WalletManager in connectWallet. The work is
            // posted to the main thread and skipped if the fragment has no activity by the time it
            // runs.
            final WalletManager manager = (WalletManager) object;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        rebuildTabs();
                        updateReceiveAddress(manager);
                    }
                }
            });
        }
    }

    final class TabPagerAdapter extends PagerAdapter implements PagedFragment {

        /**
         * When true, getCount reports one page and getItemPosition maps the selectedTab view to
         * index 0.
         */
        private boolean singleTab;
        private WalletTab selectedTab;

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View view = tabViewAt(position);
            // The View from tabViews is itself the page key, which is why isViewFromObject
            // compares by identity.
            container.addView(view);
            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final int getCount() {
            return singleTab ? 1 : tabViews.size();
        }

        @Override
        public final int getItemPosition(Object object) {
            // A page keeps its index only if it is the view at tabPageListener's current position
            // and is still in tabViews. For instance, the ACTIVITY view returns
            // WalletTab.indexOfTab(ACTIVITY) while it is current; other pages get the value below,
            // which makes the pager recreate them.
            View view = tabViewAt(tabPageListener.currentPosition);
            if (singleTab && object == tabViews.get(selectedTab)) {
                return 0;
            } else if (object == view) {
                for (WalletTab id : WalletTab.list) {
                    if (tabViews.get(id) == object) {
                        return WalletTab.indexOfTab(id);
                    }
                }
            }

            // -2: the item is no longer in the adapter
            return -2;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // The tab label resource is uppercased with toUpperCase.
            return WalletTabsFragment.this.getString(WalletTab.tabAtIndex(position).getLabel()).toUpperCase();
        }

        @Override
        public final Optional<FilterableAdapter> getDataSource() {
            return WalletTabsFragment.this.getDataSource();
        }
    }

    @Override
    public final Optional<FilterableAdapter> getDataSource() {
        // Returns absent, so this screen exposes no filterable adapter.
        return Optional.absent();
    }

    /**
     * Without a session only a warning is logged. rebuildTabs still runs so the setup view or the
     * loading state appears.
     */
    public final void connectWallet() {
        WiperClient wiperClient = WiperApplication.getInstance().getCurrentSession();
        if (wiperClient == null) {
            logger.warn("wiperClient is not ready yet");
        } else {
            this.walletHolder = wiperClient.walletStore;
            this.walletManager = walletHolder.walletManager;
            walletManager.addObserver(walletObserver);
        }
        rebuildTabs();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // request code 0 is the QR scanner started from onQrSend
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The scanner returns its text in the "result" extra. PaymentUri parses it
            // asynchronously; success opens the transaction screen, and failure is only logged.
            final String scanContent = data.getStringExtra("result");
            logger.info("got data from scanner: {}", scanContent);

            Futures.addCallback(new PaymentUri(scanContent).parse(), new FutureCallback<BitcoinPayment>() {
                @Override
                public final void onSuccess(final BitcoinPayment paymentRequest) {
                    // handle bitcoin URI
                    logger.info("got payment request from {}", paymentRequest.getAddress().toString());
                    // getActivity is read when the parse completes, not when the scan returned.
                    openCreateTransaction(getActivity(), paymentRequest, Properties.PaymentSendMethod.QR_CODE);
                }

                @Override
                public final void onFailure(Throwable e) {
                    logger.error("failed to parse payment request, ", e);
                }
            });
        } else if (requestCode == 719) {
            // For request 719 only the visibility is refreshed, without rebuilding the tabs.
            if (resultCode == Activity.RESULT_OK) {

                updateVisibility(walletManager != null && walletManager.isLoading(), hasWallet());
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (walletManager != null) {
            // Removed before super.onDestroyView() so the observer stops firing into a torn-down fragment.
            walletManager.removeObserver(walletObserver);
        }
        super.onDestroyView();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Retries the connection after a configuration change whenever the manager is not active.
        if (!hasWallet()) {
            connectWallet();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Connects only while no wallet store has been obtained; later resumes rely on the
        // observer.
        if (walletHolder == null) {
            connectWallet();
        }
    }

    final class OperationActions implements WalletOperationChooseView.OperationCallback {

        @Override
        public final void onQrSend() {
            // Request code 0 routes the scan result to the first branch of onActivityResult.
            startActivityForResult(new Intent(getActivity(), ScanActivity.class), 0);
        }

        @Override
        public final void onQrReceive() {
            startActivity(new Intent(getActivity(), QrCodeActivity_.class));
        }

        @Override
        public final void onCopyReceive() {
            Activity activity = getActivity();
            final String currentAddress = walletHolder.getWallet().currentReceiveAddress().toString();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The address is used as both the clip label and the clip text.
            clipboard.setPrimaryClip(ClipData.newPlainText(currentAddress, currentAddress));
            Toast.makeText(activity, R.string.wallet_receive_view_copy_toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns null when there is no clip, when the first item has empty or null text, or when
         * the text fails address parsing. The network parameters are inferred from the address
         * string itself.
         */
        private Address readClipboardAddress() {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                try {
                    final CharSequence clip = clipboard.getPrimaryClip().getItemAt(0).getText();
                    if (StringUtils.isNotEmpty(clip)) {
                        final String addressPath = clip.toString();
                        return new Address(Address.getParametersFromAddress(addressPath), addressPath);
                    }
                } catch (AddressFormatException x) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public final void onPasteSend() {
            // A null result (no usable clipboard address) shows a toast; a valid address goes on
            // to the same own-address check as a QR payment.
            final Address clipboardAddress = readClipboardAddress();
            if (clipboardAddress == null) {
                Toast.makeText(getActivity(), R.string.wallet_receive_view_paste_toast, Toast.LENGTH_SHORT).show();
            } else {
                // handle raw address
                openCreateTransaction(getActivity(), BitcoinPayment.fromAddress(clipboardAddress),
                        Properties.PaymentSendMethod.ADDRESS_PASTE);
            }
        }
    }
}
