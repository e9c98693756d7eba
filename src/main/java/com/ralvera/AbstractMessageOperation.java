package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class AbstractMessageOperation<T extends CommandResult> extends AbstractSyncAdapter {

    private final WiperClientApi context;

    public AbstractMessageOperation(WiperClientApi context) {
        super(Preconditions.checkNotNull(context).getCallbackExecutor());
        this.context = context;
    }

    public abstract boolean handleItem(T item);
    public abstract TypedApiRequest<T> createQuery();

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        TypedApiRequest<T> query = createQuery();
        return Futures.transformAsync(context.getWiperApiConnection().executeRequest(query), new OperationCallback(), getCallbackExecutor());
    }

    final class OperationCallback implements AsyncFunction<T, Boolean> {

        private final int minRetries = 1;
        private final int maxRetries = 30;

        @Override
        public ListenableFuture<Boolean> apply(T result) {
            handleItem(result);
            return Futures.immediateFuture(true);
        }

    }

}
