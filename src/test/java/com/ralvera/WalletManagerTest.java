package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.MoreExecutors;

import org.bitcoinj.core.Wallet;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.MnemonicException;
import org.bitcoinj.params.MainNetParams;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WalletManagerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private WalletManager manager;

    private WalletManager newManager() throws Exception {
        manager = new WalletManager(MainNetParams.get(), folder.newFolder(), "localhost", 1, MoreExecutors.newDirectExecutorService());
        return manager;
    }

    @After
    public void shutdown() {
        manager.shutdown();
    }

    @Test
    public void aNewWalletIsLockedByItsPasscodeAndItsPhraseRestoresIt() throws Exception {
        final WalletManager wallets = newManager();
        final Wallet created = wallets.createWallet().get();
        final List<String> phrase = created.getKeyChainSeed().getMnemonicCode();
        wallets.encryptWallet("", "1234").get();
        wallets.prepareWallet(created).get();

        assertTrue(wallets.isActive());
        assertTrue(wallets.isEncrypted());
        final KeyParameter key = wallets.deriveKey("1234").get();
        assertTrue(wallets.getWallet().checkAESKey(key));
        assertFalse(wallets.getWallet().checkAESKey(wallets.deriveKey("4321").get()));
        assertEquals(phrase, wallets.getMnemonic(wallets.getWallet().getKeyCrypter(), key).get());

        final Wallet restored = newManagerKeeping(wallets).restoreWallet(phrase).get();
        assertEquals(created.currentReceiveAddress(), restored.currentReceiveAddress());
    }

    private WalletManager newManagerKeeping(WalletManager previous) throws Exception {
        previous.shutdown();
        return newManager();
    }

    @Test
    public void theSavedWalletIsLoadedAgain() throws Exception {
        final java.io.File dir = folder.newFolder();
        WalletManager first = new WalletManager(MainNetParams.get(), dir, "localhost", 1, MoreExecutors.newDirectExecutorService());
        final Wallet created = first.createWallet().get();
        first.prepareWallet(created).get();
        first.shutdown();

        manager = new WalletManager(MainNetParams.get(), dir, "localhost", 1, MoreExecutors.newDirectExecutorService());
        assertFalse(manager.isActive());
        manager.load().get();
        assertEquals(created.currentReceiveAddress(), manager.getWallet().currentReceiveAddress());
    }

    @Test
    public void aPhraseWithAWrongWordIsRefused() throws Exception {
        final List<String> words = Arrays.asList("abandon", "abandon", "abandon", "abandon", "abandon", "abandon",
                "abandon", "abandon", "abandon", "abandon", "abandon", "zoo");
        try {
            newManager().restoreWallet(words).get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof MnemonicException);
        }
    }
}
