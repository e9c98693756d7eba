/*
 * Maps a FlakeId to a cache path under the supplied directory, grouped by avatar entity type and
 * size.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.io.File;

public final class AvatarCacheKey extends CacheFileResolver {

    private final UAvatarEntityType entityType;
    private final UAvatarSize size;

    public AvatarCacheKey(Supplier<File> directorySupplier, UAvatarEntityType entityType, UAvatarSize size) {
        super(directorySupplier);
        this.entityType = Checks.notNull(entityType);
        this.size = Checks.notNull(size);
    }

    @Override
    public final String relativePath(Object key) {
        final FlakeId id = (FlakeId) key;
        return this.entityType.toString() + File.separator + this.size.toString() + File.separator + id.toString();
    }
}
