package com.ralvera.wallet.data;

/**
 * How far the wallet has followed the block chain; the balance is unavailable until a first
 * download of the chain has finished.
 */
public final class BlockchainState {
    public final int bestChainHeight;
    public final boolean balanceUnavailable;

    public BlockchainState(int bestChainHeight, boolean balanceUnavailable) {
        this.bestChainHeight = bestChainHeight;
        this.balanceUnavailable = balanceUnavailable;
    }
}
