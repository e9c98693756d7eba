package com.ralvera.android.ui.wallet.activity;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.ralvera.AccountId;
import com.ralvera.Chat2;
import com.ralvera.Transaction2;
import com.ralvera.WalletManager;
import com.ralvera.WiperClient;
import com.ralvera.WiperClientFactory;
import com.ralvera.android.R;
import com.ralvera.android.app.PhoneContacts;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.ServerConnectionProvider;
import com.ralvera.SignupCommand;
import com.ralvera.CommandBackedRequest;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.stub.server.WiperServer;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.testing.FakeTxBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Paying a contact from the wallet: the contact chosen, the amount, the preview, the passcode;
 * the payment leaves the wallet and the payee is told in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPaymentTest {
    private static final String BOB_PHONE = "+15550100002";
    private WiperServer server;
    private WiperClient bob;

    @After
    public void stop() throws Exception {
        if (bob != null) {
            bob.logout(false);
        }
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aContactIsPaidWithThePasscodeAndToldInTheChat() throws Exception {
        PhoneContacts.install("Bob", BOB_PHONE);
        server = WiperServer.start();
        await(ServerConnectionProvider.getConnection(server.uri()).api.getWiperApiConnection()
                .executeRequest(CommandBackedRequest.of(new SignupCommand("bob", "secret1", null, BOB_PHONE, null))));
        bob = new WiperClientFactory(WiperApplication.getInstance()).apply(new WiperAccountContainer("bob", "secret1", server.uri(), null, true));
        await(bob.api.getClientStore().initialize());
        await(bob.connect());
        online(bob);
        // bob's wallet address on his account (what the wallet setup sends through setPhone)
        final Address bobsAddress = new ECKey().toAddress(MainNetParams.get());
        await(bob.getSession().setPhone(bobsAddress.toString()));

        final WiperClient alice = SignedInApp.logIn(server, "alice");
        online(alice);
        // friends: each has added the other
        await(alice.contactsManager.fetchContact(bob.getSession().getId()));
        final AccountId aliceId = await(bob.contactsManager.fetchContact(alice.getSession().getId()));
        final Chat2 bobsChat = (Chat2) bob.contactsRepository.getContactById(aliceId).getAvatar();
        final WalletManager manager = alice.walletStore.walletManager;
        manager.createWallet().get();
        manager.encryptWallet("", "1234").get();
        manager.prepareWallet(manager.getWallet()).get();
        final Wallet wallet = manager.getWallet();
        final Transaction funds = FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.COIN, wallet.currentReceiveAddress());
        wallet.receivePending(funds, null);
        // in a block: spendable
        wallet.getTransaction(funds.getHash()).getConfidence().setAppearedAtChainHeight(1);

        // the phone's contact Bob is known as a user with a wallet
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !WiperApplication.getInstance().settingsManager.friendsWithWallet.isEmpty();
            }
        });

        // wallet -> send -> to a contact
        final WalletContactsActivity contacts = Robolectric.buildActivity(WalletContactsActivity_.class, WalletContactsActivity_.builder(
                RuntimeEnvironment.getApplication()).setWalletType(WalletType.BITCOIN).setOperationType(WalletOperationType.SEND).get()).setup().get();
        final ListView list = find(contacts.getWindow().getDecorView(), StickyListHeadersListView.class).getWrappedList();
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        final Intent create = shadowOf(contacts).getNextStartedActivity();
        final CreateTransactionActivity flow = Robolectric.buildActivity(CreateTransactionActivity_.class, create).setup().get();

        // the amount
        final Intent amountStep = shadowOf(flow).getNextStartedActivityForResult().intent;
        final CreatePaymentActivity amount = Robolectric.buildActivity(CreatePaymentActivity_.class, amountStep).setup().get();
        ((TextView) amount.findViewById(R.id.amount_bitcoin)).setText("0.1");
        amount.findViewById(R.id.preview).performClick();
        idle();
        shadowOf(flow).receiveResult(amountStep, shadowOf(amount).getResultCode(), shadowOf(amount).getResultIntent());

        // the preview
        final Intent previewStep = shadowOf(flow).getNextStartedActivityForResult().intent;
        final PreviewPaymentActivity preview = Robolectric.buildActivity(PreviewPaymentActivity_.class, previewStep).setup().get();
        preview.findViewById(R.id.send).performClick();
        shadowOf(flow).receiveResult(previewStep, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        // the passcode on the keypad: 1 2 3 4, submit
        final Intent approveStep = shadowOf(flow).getNextStartedActivityForResult().intent;
        final ApproveTransactionActivity approve = Robolectric.buildActivity(ApproveTransactionActivity_.class, approveStep).setup().get();
        final ViewGroup keypad = (ViewGroup) approve.findViewById(R.id.buttons);
        for (int key : new int[]{0, 1, 2, 3, 11}) {
            keypad.getChildAt(key).findViewById(R.id.button).performClick();
        }
        idle();
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return approve.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(approve).getResultCode());
        // the payment left the wallet, to bob
        final Transaction paid = wallet.getTransactionsByTime().get(0);
        assertEquals(Coin.valueOf(-10000000).subtract(paid.getFee()), paid.getValue(wallet));
        Coin toBob = Coin.ZERO;
        for (TransactionOutput output : paid.getOutputs()) {
            if (bobsAddress.equals(output.getScriptPubKey().getToAddress(wallet.getParams()))) {
                toBob = toBob.add(output.getValue());
            }
        }
        assertEquals(Coin.valueOf(10000000), toBob);

        // bob is told in the chat: a message carrying the transaction
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return bobsChat.getItemCount() == 1;
            }
        });
        final Transaction2 told = bobsChat.messageAt(0).getTransactions().iterator().next();
        assertEquals(paid.getHashAsString(), told.getID());
        assertEquals("BTC", told.getCurrency());
    }

    /** Until the session's XMPP side is up (what the app shows as connected). */
    private static void online(final WiperClient client) {
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return client.api.getConnectionControl().getXmppFsm().getCurrentStateId() == XmppSlaveFSM.State.Connected;
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
