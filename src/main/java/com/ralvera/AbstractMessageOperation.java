package com.ralvera;

public abstract class AbstractMessageOperation<T extends CommandResult> extends AbstractSyncAdapter {

    private final WiperClientApi context;

    public AbstractMessageOperation(WiperClientApi context) {
        super(drx.a(context).getMainExecutor());
        this.context = context;
    }

    public abstract boolean handleItem(T item);
    public abstract TypedApiRequest<T> createQuery();

    @Override
    protected final baa<Boolean> doSync() {
        TypedApiRequest<T> query = createQuery();
        baa<Boolean> sync = azz.a(context.getApiClient().execute(query), new OperationCallback(), executor);

        return sync;
    }

    final class OperationCallback implements azp<T, Boolean> {

        private final int minRetries = 1;
        private final int maxRetries = 30;

        @Override
        public baa<Boolean> a(T result) {
            handleItem(result);
            return azz.a(true);
        }

    }

}
