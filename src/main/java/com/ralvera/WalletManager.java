package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.utils.observers.Observer;

import org.bitcoinj.core.BlockChain;
import org.bitcoinj.core.DownloadProgressTracker;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.PeerAddress;
import org.bitcoinj.core.PeerGroup;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.store.BlockStoreException;
import org.bitcoinj.store.SPVBlockStore;
import org.bitcoinj.wallet.DeterministicSeed;
import org.spongycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * The account's bitcoin wallet: loads it from its file, creates, restores and encrypts a new one,
 * and keeps it in step with the block chain through the peer that the settings name.
 */
public final class WalletManager {
    private static final Logger LOG = LoggerFactory.getLogger(WalletManager.class);

    public interface ChainListener {
        void onChainProgress(double percent);

        void onChainDownloaded();
    }

    private final NetworkParameters params;
    private final File walletFile;
    private final File chainFile;
    private final String peerHost;
    private final int peerPort;
    private final ListeningExecutorService executor;
    private final CopyOnWriteArraySet<Observer<? super WalletManager>> observers = new CopyOnWriteArraySet<>();
    final CopyOnWriteArrayList<ChainListener> chainListeners = new CopyOnWriteArrayList<>();

    private volatile Optional<Wallet> wallet = Optional.absent();
    private volatile Wallet pending;
    private volatile boolean loading;
    private volatile boolean syncing;
    private volatile boolean downloaded;
    private PeerGroup peerGroup;
    private SPVBlockStore blockStore;

    public WalletManager(NetworkParameters params, File directory, String peerHost, int peerPort, ListeningExecutorService executor) {
        this.params = params;
        this.walletFile = new File(directory, "wallet.dat");
        this.chainFile = new File(directory, "wallet.spvchain");
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        this.executor = executor;
    }

    public boolean addObserver(Observer<? super WalletManager> observer) {
        return observers.add(observer);
    }

    public boolean removeObserver(Observer<? super WalletManager> observer) {
        return observers.remove(observer);
    }

    void notifyObservers() {
        for (Observer<? super WalletManager> observer : observers) {
            observer.handleUpdate(this);
        }
    }

    /**
     * The wallet being set up (created or restored, not yet prepared), else the account's: the
     * setup screen reads the new wallet's backup phrase through it before encrypting it.
     */
    public Wallet getWallet() {
        final Wallet setUp = pending;
        return setUp != null ? setUp : wallet.orNull();
    }

    public Optional<Wallet> get() {
        return wallet;
    }

    public boolean isActive() {
        return wallet.isPresent();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return wallet.isPresent() && !loading;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isEncrypted() {
        return wallet.isPresent() && wallet.get().isEncrypted();
    }

    public NetworkParameters getParams() {
        return params;
    }

    private <T> ListenableFuture<T> run(final Callable<T> task) {
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                org.bitcoinj.core.Context.propagate(new org.bitcoinj.core.Context(params));
                return task.call();
            }
        });
    }

    /**
     * Loads the saved wallet, if there is one, and starts following the chain.
     */
    public ListenableFuture<Optional<Wallet>> load() {
        loading = true;
        notifyObservers();
        return run(new Callable<Optional<Wallet>>() {
            @Override
            public Optional<Wallet> call() throws Exception {
                try {
                    if (walletFile.exists()) {
                        activate(Wallet.loadFromFile(walletFile));
                    }
                    return wallet;
                } finally {
                    loading = false;
                    notifyObservers();
                }
            }
        });
    }

    /**
     * A new wallet with a fresh seed; it becomes the account's wallet in prepareWallet.
     */
    public ListenableFuture<Wallet> createWallet() {
        return run(new Callable<Wallet>() {
            @Override
            public Wallet call() {
                pending = new Wallet(params);
                return pending;
            }
        });
    }

    /**
     * The wallet of a backup phrase; the chain is searched from its start for its transactions.
     */
    public ListenableFuture<Wallet> restoreWallet(final List<String> words) {
        return run(new Callable<Wallet>() {
            @Override
            public Wallet call() throws Exception {
                final DeterministicSeed seed = new DeterministicSeed(words, null, "", 0);
                seed.check();
                pending = Wallet.fromSeed(params, seed);
                return pending;
            }
        });
    }

    /**
     * Encrypts the wallet being set up (else the account's) with the new passcode.
     */
    public ListenableFuture<Wallet> encryptWallet(final String oldPasscode, final String newPasscode) {
        return run(new Callable<Wallet>() {
            @Override
            public Wallet call() {
                final Wallet target = pending != null ? pending : wallet.get();
                if (target.isEncrypted()) {
                    target.changeEncryptionPassword(oldPasscode, newPasscode);
                } else {
                    target.encrypt(newPasscode);
                }
                return target;
            }
        });
    }

    /**
     * Saves the wallet and makes it the account's wallet.
     */
    public ListenableFuture<Wallet> prepareWallet(final Wallet newWallet) {
        return run(new Callable<Wallet>() {
            @Override
            public Wallet call() throws Exception {
                newWallet.saveToFile(walletFile);
                pending = null;
                activate(newWallet);
                notifyObservers();
                return newWallet;
            }
        });
    }

    public ListenableFuture<KeyParameter> deriveKey(final String passcode) {
        return run(new Callable<KeyParameter>() {
            @Override
            public KeyParameter call() {
                return wallet.get().getKeyCrypter().deriveKey(passcode);
            }
        });
    }

    public ListenableFuture<List<String>> getMnemonic(final KeyCrypter keyCrypter, final KeyParameter key) {
        return run(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return wallet.get().getKeyChainSeed().decrypt(keyCrypter, "", key).getMnemonicCode();
            }
        });
    }

    private synchronized void activate(Wallet newWallet) throws Exception {
        stopChain();
        for (Wallet old : wallet.asSet()) {
            if (old != newWallet) {
                old.shutdownAutosaveAndWait();
                newWallet.saveToFile(walletFile);
            }
        }
        newWallet.autosaveToFile(walletFile, 1, TimeUnit.SECONDS, null);
        wallet = Optional.of(newWallet);
        startChain(newWallet);
    }

    private void startChain(Wallet newWallet) throws Exception {
        if (newWallet.getLastBlockSeenHeight() < 0 && chainFile.exists() && !chainFile.delete()) {
            LOG.warn("chain store was not reset");
        }
        blockStore = new SPVBlockStore(params, chainFile);
        final BlockChain chain = new BlockChain(params, newWallet, blockStore);
        peerGroup = new PeerGroup(params, chain);
        peerGroup.setMaxConnections(1);
        peerGroup.addAddress(new PeerAddress(InetAddress.getByName(peerHost), peerPort));
        peerGroup.addWallet(newWallet);
        syncing = true;
        peerGroup.startAsync();
        peerGroup.startBlockChainDownload(new DownloadProgressTracker() {
            @Override
            protected void progress(double percent, int blocksSoFar, Date date) {
                for (ChainListener listener : chainListeners) {
                    listener.onChainProgress(percent);
                }
            }

            @Override
            protected void doneDownload() {
                syncing = false;
                downloaded = true;
                for (ChainListener listener : chainListeners) {
                    listener.onChainDownloaded();
                }
                notifyObservers();
            }
        });
    }

    private void stopChain() {
        if (peerGroup != null) {
            peerGroup.stop();
            peerGroup = null;
        }
        if (blockStore != null) {
            try {
                blockStore.close();
            } catch (BlockStoreException e) {
                LOG.warn("chain store was not closed", e);
            }
            blockStore = null;
        }
        syncing = false;
    }

    public PeerGroup getPeerGroup() {
        return peerGroup;
    }

    public synchronized void shutdown() {
        stopChain();
        for (Wallet current : wallet.asSet()) {
            try {
                current.shutdownAutosaveAndWait();
            } catch (RuntimeException e) {
                LOG.warn("wallet was not saved on shutdown", e);
            }
        }
    }
}
