/*
 * Lazily creates and caches one OptionsStore and one OptionsSyncAdapter per factory through
 * memoizing suppliers. Asking for the adapter the first time creates the store if needed and
 * registers the adapter with the sync manager for WiperApi syncs.
 */
package com.ralvera;

import com.google.common.base.Suppliers;
import com.ralvera.core.connection.SyncManager;
import com.google.common.base.Supplier;
import com.google.common.base.Preconditions;

public final class ServiceFactory {
    /**
     * Guava's memoize computes on the first get and returns the same instance afterwards, so each
     * supplier body runs at most once.
     */
    private final Supplier<OptionsSyncAdapter> optionsSyncAdapterSupplier = Suppliers.memoize(new WiperApiSupplier());
    private final Supplier<OptionsStore> optionsSupplier = Suppliers.memoize(new OptionsSupplier());
    final WiperClientApi context;

    public ServiceFactory(WiperClientApi appContext) {
        this.context = Preconditions.checkNotNull(appContext);
    }

    public final OptionsStore getOptions() {
        return optionsSupplier.get();
    }

    public final OptionsSyncAdapter getOptionsSyncAdapter() {
        return optionsSyncAdapterSupplier.get();
    }

    final class WiperApiSupplier implements Supplier<OptionsSyncAdapter> {
        private WiperApiSupplier() {
        }

        @Override
        public final OptionsSyncAdapter get() {
            // Going through getOptions means the adapter and every caller of getOptions share one
            // store.
            OptionsSyncAdapter adapter = new OptionsSyncAdapter(context, getOptions());
            // Because of memoize, this registration happens once per factory.
            context.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, adapter);
            return adapter;
        }
    }

    final class OptionsSupplier implements Supplier<OptionsStore> {
        private OptionsSupplier() {
        }

        @Override
        public final OptionsStore get() {
            return new OptionsStore(context.getClientStore());
        }
    }
}
