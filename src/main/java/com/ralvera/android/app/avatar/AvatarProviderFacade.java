/*
 * Hands out avatar providers per pair of entity type and avatar size, creating each on first
 * request and reusing it afterwards, along with a cached variant over one shared memory-only
 * bitmap cache. While the application has no client, requests get a shared placeholder provider
 * whose get yields a null bitmap, and neither map records it, so a request made after the client
 * exists builds the real provider. It also owns a cached bitmap renderer over the same cache and a
 * cached bitmap provider built on that renderer with the GUI task executor.
 */
package com.ralvera.android.app.avatar;

import com.ralvera.FlakeId;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.WiperClient;
import com.ralvera.client.avatar.AvatarProvider;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Facade class holding avatar providers for different entity types and sizes
 */
public class AvatarProviderFacade
{
    /**
     * Shared by every facade instance; its get completes at once with null, and it is never stored
     * in either map.
     */
    private static final AndroidAvatarProvider dummyProvider = new DummyAvatarProvider();

    private final WiperApplication application;
    /**
     * Keys are immutable pairs compared by value, so two requests with equal type and size reach
     * the same entry.
     */
    private final Map<Pair<UAvatarEntityType, UAvatarSize>, AndroidAvatarProvider> providerMap = Maps.newHashMap();
    private final Map<Pair<UAvatarEntityType, UAvatarSize>, CachedAvatarProvider> cachedProviderMap = Maps.newHashMap();
    private final BitmapLruCache bitmapCache;
    private final CachedBitmapRenderer cachedBitmapRenderer;
    private final CachedBitmapProvider cachedBitmapProvider;

    public AvatarProviderFacade(WiperApplication application)
    {
        this.application = Validate.notNull(application);
        this.bitmapCache = createCache(application.getApplicationContext());
        this.cachedBitmapRenderer = new CachedBitmapRenderer(application, bitmapCache);
        this.cachedBitmapProvider = new CachedBitmapProvider(cachedBitmapRenderer, application.getGuiTaskExecutor());
    }

    public AndroidAvatarProvider getAvatarProvider(UAvatarEntityType type, UAvatarSize size)
    {
        Pair<UAvatarEntityType, UAvatarSize> key = ImmutablePair.of(type, size);
        AndroidAvatarProvider provider = providerMap.get(key);

        if (provider == null)
        {
            WiperClient client = application.getWiperClient();
            if (client == null)
            {
                // The placeholder is returned without being stored, so the real provider is
                // created on a later call once the client exists.
                provider = dummyProvider;
            }
            else
            {
                provider = createProvider(client, type, size);
                providerMap.put(key, provider);
            }
        }

        return provider;
    }

    public CachedAvatarProvider getCachedAvatarProvider(UAvatarEntityType type, UAvatarSize size)
    {
        Pair<UAvatarEntityType, UAvatarSize> key = ImmutablePair.of(type, size);
        CachedAvatarProvider cachedProvider = cachedProviderMap.get(key);

        if (cachedProvider == null)
        {
            AndroidAvatarProvider avatarProvider = getAvatarProvider(type, size);
            cachedProvider = createCachedProvider(avatarProvider);

            // A cached provider over the placeholder is built fresh on each call and not stored,
            // so it is replaced once a real provider can be created.
            if (avatarProvider != dummyProvider)
            {
                cachedProviderMap.put(key, cachedProvider);
            }
        }

        return cachedProvider;
    }

    private AndroidAvatarProvider createProvider(WiperClient client, UAvatarEntityType type, UAvatarSize size)
    {
        AvatarProvider coreProvider = client.getAvatarProvider(type, size);
        return new AndroidAvatarProvider(coreProvider);
    }

    private CachedAvatarProvider createCachedProvider(AndroidAvatarProvider avatarProvider)
    {
        return new CachedAvatarProvider(avatarProvider, bitmapCache);
    }

    private BitmapLruCache createCache(Context context)
    {
        // Same settings as the attachment preview cache: memory only, with a budget sized from the
        // heap.
        return new BitmapLruCache.Builder(context)
                .setDiskCacheEnabled(false)
                .setMemoryCacheEnabled(true)
                .setMemoryCacheMaxSizeUsingHeapSize()
                .setRecyclePolicy(BitmapLruCache.RecyclePolicy.ALWAYS)
                .build();
    }

    public CachedBitmapProvider getCachedBitmapProvider()
    {
        return cachedBitmapProvider;
    }

    public CachedBitmapRenderer getCachedBitmapRenderer()
    {
        return cachedBitmapRenderer;
    }

    private static class DummyAvatarProvider extends AndroidAvatarProvider
    {
        @Override
        public ListenableFuture<Bitmap> get(FlakeId unitID)
        {
            // Completes at once with a null bitmap, so callers see no avatar instead of a pending
            // load.
            return Futures.immediateFuture(null);
        }
    }
}
