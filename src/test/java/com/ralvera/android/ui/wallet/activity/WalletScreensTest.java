package com.ralvera.android.ui.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.ralvera.BackupAwareAccountController;
import com.ralvera.PurchaseResult;
import com.ralvera.TextLabelFragment;
import com.ralvera.WalletManager;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.stub.server.WiperServer;

import com.ralvera.wallet.ui.PreviewListItem;

import org.apache.commons.lang3.tuple.Pair;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.testing.FakeTxBuilder;
import org.bitcoinj.wallet.DeterministicSeed;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The wallet: set up with a passcode, its backup phrase shown, its address on the receive (QR) screen, its balance on the wallet screen. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        // the account slots outlive a test's application: the next test's login must find none
        WiperClientService.disconnectClient();
        done(BackupAwareAccountController.create(RuntimeEnvironment.getApplication()).removeCurrentAccount());
        done(PurchaseResult.getAccountSlot().removeCurrentAccount());
        server.stop();
    }

    private static void done(final Future<?> future) {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return future.isDone();
            }
        });
    }

    @Test
    public void aNewWalletShowsItsBackupPhraseAndItsAddressToReceive() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");

        final WalletSetupActivity setup = Robolectric.buildActivity(WalletSetupActivity_.class, WalletSetupActivity.createIntent(
                RuntimeEnvironment.getApplication(), WalletType.BITCOIN, WalletSetupActivity.Mode.CREATE)).setup().get();
        // what the passcode screen hands on once the user has typed the code
        setup.onPasscode("1234");
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return phrase(setup) != null && !phrase(setup).isEmpty();
            }
        });
        // the phrase shown is the new wallet's, which the passcode now locks
        final WalletManager manager = client.walletStore.walletManager;
        assertEquals(manager.getMnemonic(manager.getWallet().getKeyCrypter(), manager.deriveKey("1234").get()).get(),
                Arrays.asList(phrase(setup).split(" ")));

        final QrCodeActivity receive = Robolectric.buildActivity(QrCodeActivity_.class).setup().get();
        assertEquals(client.walletStore.getWallet().currentReceiveAddress().toString(),
                ((TextView) receive.findViewById(R.id.btc_address)).getText().toString());
        assertNotNull(((ImageView) receive.findViewById(R.id.qr_code)).getDrawable());

        // the MORE grid's wallet entry: the new wallet's balance
        final WalletActivity main = Robolectric.buildActivity(WalletActivity.class).setup().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return main.findViewById(R.id.current_balance) != null;
            }
        });
        assertEquals("BTC 0.00", ((TextView) main.findViewById(R.id.current_balance)).getText().toString());
    }

    @Test
    public void aReceivedPaymentIsListedAndOpensItsDetails() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");
        final WalletManager manager = client.walletStore.walletManager;
        manager.prepareWallet(manager.createWallet().get()).get();
        final Wallet wallet = manager.getWallet();
        final Transaction received = FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.COIN, wallet.currentReceiveAddress());
        wallet.receivePending(received, null);

        // the MORE grid's wallet entry: its transaction list, under the balance
        final WalletActivity main = Robolectric.buildActivity(WalletActivity.class).setup().get();
        final ListView list = ((StickyListHeadersListView) main.findViewById(R.id.activity_list)).getWrappedList();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        // the row shows the amount beside the counterparty (its views stood in one line, the first taking it all)
        assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.currencyView).getWidth() > 0);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);

        final Intent opened = shadowOf(main).getNextStartedActivity();
        final TransactionDetailsActivity details = Robolectric.buildActivity(TransactionDetailsActivity_.class, opened).setup().get();
        final ListAdapter rows = ((ListView) details.findViewById(R.id.preview_list)).getAdapter();
        assertEquals(Pair.of(PreviewListItem.TOTAL, "BTC +1.00"), rows.getItem(2));
    }

    @Test
    public void tappingTheBalanceAboveTheTransactionsOpensNothing() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");
        final WalletManager manager = client.walletStore.walletManager;
        manager.prepareWallet(manager.createWallet().get()).get();
        final Wallet wallet = manager.getWallet();
        wallet.receivePending(FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.COIN, wallet.currentReceiveAddress()), null);

        final WalletActivity main = Robolectric.buildActivity(WalletActivity.class).setup().get();
        final ListView list = ((StickyListHeadersListView) main.findViewById(R.id.activity_list)).getWrappedList();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        // the balance is the list's header row
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theOpenWalletScreenFollowsReceivedCoins() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");
        final WalletManager manager = client.walletStore.walletManager;
        manager.prepareWallet(manager.createWallet().get()).get();
        final Wallet wallet = manager.getWallet();

        // the wallet screen, open while coins come in
        final WalletActivity main = Robolectric.buildActivity(WalletActivity.class).setup().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return main.findViewById(R.id.current_balance) != null;
            }
        });
        final TextView balance = (TextView) main.findViewById(R.id.current_balance);
        for (Coin coins : new Coin[]{Coin.parseCoin("0.05"), Coin.parseCoin("0.02")}) {
            wallet.receivePending(FakeTxBuilder.createFakeTx(wallet.getParams(), coins, wallet.currentReceiveAddress()), null);
        }
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return "BTC 0.07".equals(balance.getText().toString());
            }
        });
    }

    @Test
    public void aWalletIsRestoredFromItsPhraseThroughTheSetupScreens() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");
        final List<String> words = Arrays.asList("abandon", "abandon", "abandon", "abandon", "abandon", "abandon",
                "abandon", "abandon", "abandon", "abandon", "abandon", "about");

        // wallet settings -> "restore"
        final ActivityController<WalletSetupActivity_> controller = Robolectric.buildActivity(WalletSetupActivity_.class,
                WalletSetupActivity.createIntent(RuntimeEnvironment.getApplication(), WalletType.BITCOIN, WalletSetupActivity.Mode.RESTORE)).setup();
        final WalletSetupActivity setup = controller.get();
        type(setup, R.id.phrase, Joiner.on(' ').join(words));
        // the new passcode, typed twice
        type(setup, R.id.pass, "1234");
        type(setup, R.id.pass, "1234");

        final WalletManager manager = client.walletStore.walletManager;
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return setup.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        final Wallet fromPhrase = Wallet.fromSeed(manager.getParams(), new DeterministicSeed(words, null, "", 0));
        assertEquals(fromPhrase.currentReceiveAddress(), manager.getWallet().currentReceiveAddress());
        assertTrue(manager.getWallet().checkAESKey(manager.deriveKey("1234").get()));
    }

    @Test
    public void theBackupPhraseIsRevealedWithThePasscode() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");
        final WalletManager manager = client.walletStore.walletManager;
        final Wallet created = manager.createWallet().get();
        final List<String> words = created.getKeyChainSeed().getMnemonicCode();
        manager.encryptWallet("", "1234").get();
        manager.prepareWallet(created).get();

        // wallet settings -> "reveal backup phrase": the passcode on the keypad (1 2 3 4, submit)
        final RevealBackupPhraseActivity reveal = Robolectric.buildActivity(RevealBackupPhraseActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), RevealBackupPhraseActivity_.class)).setup().get();
        final ViewGroup keypad = (ViewGroup) reveal.findViewById(R.id.buttons);
        for (int key : new int[]{0, 1, 2, 3, 11}) {
            keypad.getChildAt(key).findViewById(R.id.button).performClick();
        }
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return reveal.findViewById(R.id.phrase) != null;
            }
        });
        assertEquals(Joiner.on(' ').join(words), ((TextView) reveal.findViewById(R.id.phrase)).getText().toString());
    }

    /** Types the text into the field of the screen's current step and presses its Next. */
    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the backup phrase screen, null while it is not shown. */
    private static String phrase(WalletSetupActivity setup) {
        for (Fragment fragment : setup.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TextLabelFragment && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.phrase)).getText().toString();
            }
        }
        return null;
    }
}
