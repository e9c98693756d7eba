/*
 * Syncs user options with the API. doSync fetches the "movie_filter" options, adds them to the
 * local store, then sends a "text_in_apns" setting of true. syncOptions sends any option set and
 * afterwards copies the same options into the local store, yielding true. A full sync therefore
 * finishes only after the fetch, the local add, the second request and its local save have all
 * run.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.struct.TFullOption;

import java.util.Map;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

public final class OptionsSyncAdapter
        extends AbstractSyncAdapter {
    private final Function<OptionsRequests.GetOptionsResult, ListenableFuture<Boolean>> filterHandler = new OptionsResponseHandler();
    private final WiperClientApi context;
    public final OptionsStore options;

    public OptionsSyncAdapter(WiperClientApi appContext, OptionsStore optionsStore) {
        super(appContext.getCallbackExecutor());
        this.context = Preconditions.checkNotNull(appContext);
        this.options = Preconditions.checkNotNull(optionsStore);
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        // unwrap flattens the future returned by filterHandler. The sync's result is therefore the
        // result of the follow-up save, not of the fetch alone.
        return Futures.unwrap(Futures.transform(context.getWiperApiConnection().executeRequest(OptionsRequests.of("movie_filter")),
                filterHandler));
    }

    public final ListenableFuture<Boolean> syncOptions(Options options) {
        return Futures.transform(context.getWiperApiConnection().executeRequest(SetOptionsCommands.to(options)), new OptionsSaveHandler(options));
    }

    @Override
    public final String toString() {
        return "OptionsSyncAdapter";
    }

    /**
     * Runs on the result of the get-options request. It stores the fetched options and then chains
     * the save request.
     */
    final class OptionsResponseHandler implements Function<OptionsRequests.GetOptionsResult, ListenableFuture<Boolean>> {
        private OptionsResponseHandler() {
        }

        @Override
        public final ListenableFuture<Boolean> apply(OptionsRequests.GetOptionsResult result) {
            options.addAll(result.getOptions());
            Options apnsOptions = new Options();
            apnsOptions.set("text_in_apns", true);
            // Returning the save future makes it part of the sync, so the sync completes only when
            // this save completes.
            return syncOptions(apnsOptions);
        }
    }

    /**
     * Applied to the set-options response, which it ignores. It copies each entry of the options
     * that were sent into the local store as a TFullOption, then yields true.
     */
    final class OptionsSaveHandler implements Function<Object, Boolean> {
        private final Options options;

        public OptionsSaveHandler(Options options) {
            this.options = options;
        }

        @Override
        public final Boolean apply(Object input) {
            // The handler's own field is also named options, so OptionsSyncAdapter.this.options is
            // needed to reach the store rather than the sent option set.
            OptionsSyncAdapter.this.options.addAll(CollectionUtils.transform(options.toMap()
                    .entrySet(), TFullOption.fromEntry));
            return true;
        }
    }
}
