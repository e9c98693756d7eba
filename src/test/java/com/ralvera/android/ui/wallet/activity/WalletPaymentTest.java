package com.ralvera.android.ui.wallet.activity;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.ralvera.Anchor;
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
import com.ralvera.android.ui.chat.ChatActivity_;
import com.ralvera.android.ui.chat.adapter.ChatMessagePiece;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.ServerConnectionProvider;
import com.ralvera.SignupCommand;
import com.ralvera.CommandBackedRequest;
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
    private WiperClient alice;
    private Wallet wallet;
    private final Address bobsAddress = new ECKey().toAddress(MainNetParams.get());

    @After
    public void stop() throws Exception {
        if (bob != null) {
            bob.logout(false);
        }
        SignedInApp.forgetSession();
        server.stop();
    }

    /**
     * Bob, with his wallet address on his account, is alice's friend and her phone's contact; alice's
     * wallet holds two coins in a block (a payment's change is not spendable before it is in one).
     */
    private void aliceAndBobWithWallets() throws Exception {
        PhoneContacts.install("Bob", BOB_PHONE);
        server = WiperServer.start();
        await(ServerConnectionProvider.getConnection(server.uri()).api.getWiperApiConnection()
                .executeRequest(CommandBackedRequest.of(new SignupCommand("bob", "secret1", null, BOB_PHONE, null))));
        bob = new WiperClientFactory(WiperApplication.getInstance()).apply(new WiperAccountContainer("bob", "secret1", server.uri(), null, true));
        await(bob.api.getClientStore().initialize());
        await(bob.connect());
        SignedInApp.online(bob);
        // bob's wallet address on his account (what the wallet setup sends through setPhone)
        await(bob.getSession().setBitcoinAddress(bobsAddress.toString()));

        alice = SignedInApp.logIn(server, "alice");
        SignedInApp.online(alice);
        // friends: each has added the other
        await(alice.contactsManager.fetchContact(bob.getSession().getId()));
        await(bob.contactsManager.fetchContact(alice.getSession().getId()));
        final WalletManager manager = alice.walletStore.walletManager;
        manager.createWallet().get();
        manager.encryptWallet("", "1234").get();
        manager.prepareWallet(manager.getWallet()).get();
        wallet = manager.getWallet();
        for (int coin = 0; coin < 2; coin++) {
            final Transaction funds = FakeTxBuilder.createFakeTx(wallet.getParams(), Coin.COIN, wallet.currentReceiveAddress());
            wallet.receivePending(funds, null);
            // in a block: spendable
            wallet.getTransaction(funds.getHash()).getConfidence().setAppearedAtChainHeight(1);
        }

        // the phone's contact Bob is known as a user with a wallet
        waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !WiperApplication.getInstance().addressBook.friendsWithWallet.isEmpty();
            }
        });
    }

    @Test
    public void aContactIsPaidWithThePasscodeAndToldInTheChat() throws Exception {
        aliceAndBobWithWallets();
        final Chat2 bobsChat = SignedInApp.chatWith(bob, alice);

        // wallet -> send -> to a contact
        final WalletContactsActivity contacts = Robolectric.buildActivity(WalletContactsActivity_.class, WalletContactsActivity_.builder(
                RuntimeEnvironment.getApplication()).setWalletType(WalletType.BITCOIN).setOperationType(WalletOperationType.SEND).get()).setup().get();
        final ListView list = SignedInApp.find(contacts.getWindow().getDecorView(), StickyListHeadersListView.class).getWrappedList();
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
        // the amount field is on the screen (it stood in one row with its unit, 0 wide)
        assertTrue(amount.findViewById(R.id.amount_bitcoin).getWidth() > 0);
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
        approve(approveStep);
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

    @Test
    public void eachOfTwoPaymentsKeepsItsReceiptInThePayersChat() throws Exception {
        aliceAndBobWithWallets();
        final Chat2 alicesChat = SignedInApp.chatWith(alice, bob);
        for (int paid = 1; paid <= 2; paid++) {
            // what the chat's wallet bar starts on "send"
            approve(new Intent(RuntimeEnvironment.getApplication(), ApproveTransactionActivity_.class)
                    .putExtra("com.ralvera.android.address", bobsAddress.toString())
                    .putExtra("com.ralvera.android.amount", Coin.parseCoin("0.01")));
            final int count = paid;
            waitFor(new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return alicesChat.getItemCount() == count && alicesChat.messageAt(count - 1).getID() != null;
                }
            });
        }
        // the chat reads the payments back from the server, as it does for a receipt that comes before its own copy is kept
        await(alicesChat.fetchHistory(Anchor.fromFlakeId(alicesChat.messageAt(1).getID()), 0, 1));

        // alice's chat screen with bob: a receipt cell for each payment, nothing else
        WiperApplication.getInstance().navigator.navigateToChatWithFlag(bob.getSession().getId(), true);
        final Activity chat = Robolectric.buildActivity(ChatActivity_.class, shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup().get();
        final ListAdapter rows = ((StickyListHeadersListView) chat.findViewById(R.id.list)).getAdapter();
        assertEquals(2, rows.getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(ChatMessagePiece.DataType.Bitcoin, ((ChatMessagePiece) rows.getItem(i)).type);
        }
    }

    /** The passcode on the approval screen's keypad (1 2 3 4, submit); the payment is sent. */
    private static void approve(Intent approveStep) {
        final ApproveTransactionActivity approve = Robolectric.buildActivity(ApproveTransactionActivity_.class, approveStep).setup().get();
        final ViewGroup keypad = (ViewGroup) approve.findViewById(R.id.buttons);
        // the submit key lies within the keypad (keys wider than a third of it left their third column off the screen)
        assertTrue(keypad.getChildAt(11).getRight() <= keypad.getWidth());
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
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
