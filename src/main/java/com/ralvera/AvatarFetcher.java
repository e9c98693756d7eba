/*
 * Downloads avatars of one entity type and size into cache files; an AvatarCacheKey under the
 * avatar directory picks each id's path and disk work runs on the client's disk executor.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Suppliers;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.io.File;

public final class AvatarFetcher extends CachingLoader {

    final private WiperClientApi context;
    private final UAvatarEntityType entityType;
    private final UAvatarSize size;

    public AvatarFetcher(WiperClientApi context, UAvatarEntityType entityType, UAvatarSize size) {
        // The avatar directory is read once here and fixed by Suppliers.ofInstance, so later
        // changes to the client's directories do not reach this fetcher.
        super(new AvatarCacheKey(Suppliers.ofInstance(context.getClientStore().getDirectories().getAvatarDir()),
                                 entityType, size),
              context.getDiskExecutor());
        this.context = context;
        this.entityType = Checks.notNull(entityType);
        this.size = Checks.notNull(size);
    }

    @Override
    public final ListenableFuture load(final Object target, final File destinationFile) {
        // target must be a FlakeId; the download writes straight into the destinationFile chosen
        // by CachingLoader.
        final FlakeId entityID = (FlakeId) target;
        return this.context.getAvatarRepository().downloadAvatar(this.entityType, entityID, this.size, destinationFile);
    }
}
