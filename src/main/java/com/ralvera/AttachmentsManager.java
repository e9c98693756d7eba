/*
 * Acts as the entry point for attachments. It looks up stored data by ID and wraps it into
 * Attachment objects that load files through a shared AttachmentFileLoader. The repository is
 * created lazily on first use and reused after that. Observers registered here are notified
 * through a delegate that is itself registered with the file loader.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import com.google.common.base.Function;
import com.google.common.base.Suppliers;

import javax.annotation.Nonnull;

public final class AttachmentsManager implements Observable<AttachmentsManager> {
    @Override
    public final boolean addObserver(final Observer<? super AttachmentsManager> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super AttachmentsManager> observer) {
        return observers.removeObserver(observer);
    }

    public final Attachment getAttachment(final FlakeId id) {
        final FullAttachment data = getRepository().get(id);
        // Returns null for an unknown ID. The wrapper is an inner instance bound to this manager's
        // AttachmentsWrapper, which means all wrappers share one file loader.
        return data == null ? null : wrapper.new AttachmentWrapper(data);
    }

    public final AttachmentRepository getRepository() {
        // Suppliers.memoize builds the repository on the first call and returns that same instance
        // afterwards.
        return repositorySupplier.get();
    }

    public final AttachmentMover attachmentMover;
    /**
     * Exposes getAttachment as a Guava function, so it yields null for unknown IDs as well.
     */
    public final Function<FlakeId,Attachment> attachmentFunction = new Function<FlakeId, Attachment>() {
        @Override
        public Attachment apply(@Nonnull FlakeId id) {
            return getAttachment(id);
        }
    };

    private final ObservableDelegate<AttachmentsManager,AttachmentFileLoader> observers =
            new ObservableDelegate<>(this);
    private final AttachmentsWrapper wrapper;
    private final AttachmentFileLoader fileLoader;
    private final Supplier<AttachmentRepository> repositorySupplier;

    public AttachmentsManager(final WiperClientApi wiperClientApi, final AttachmentPathResolver resolver) {
        this.attachmentMover = new AttachmentMover(wiperClientApi.getClientStore().getDirectories(), resolver);
        this.fileLoader = new AttachmentFileLoader(wiperClientApi, resolver);
        // Memoizing delays creating the repository, and with it the client store listener
        // registration, until the first getRepository call.
        this.repositorySupplier = Suppliers.memoize(new RepositoryFactory(wiperClientApi.getClientStore()));
        // The file loader must be built before this line, because the wrapper takes it in its
        // constructor.
        this.wrapper = new AttachmentsWrapper(this.fileLoader);

        // Registering the delegate lets file loader notifications flow on to this manager's
        // observers.
        this.fileLoader.addObserver(this.observers);
    }

    /** Factory function */
    static final class RepositoryFactory implements Supplier<AttachmentRepository> {
        @Override
        public final AttachmentRepository get() {
            return new AttachmentRepository(this.storage);
        }

        private final ClientStore storage;

        public RepositoryFactory(final ClientStore storage) {
            this.storage = storage;
        }
    }
}
