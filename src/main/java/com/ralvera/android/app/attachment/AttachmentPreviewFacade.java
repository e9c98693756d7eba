/*
 * Builds one memory-only bitmap cache for attachment previews and wires a plain preview provider
 * into a caching provider over that cache, exposing both. Callers that want a drawable without
 * waiting use the cached provider, while those that need a bitmap future use the plain one.
 */
package com.ralvera.android.app.attachment;

import android.content.Context;

import com.ralvera.android.app.WiperApplication;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class AttachmentPreviewFacade
{
    private final BitmapLruCache bitmapLruCache;
    private final AndroidAttachmentPreviewProvider attachmentPreviewProvider;
    private final CachedAttachmentPreviewProvider cachedAttachmentPreviewProvider;

    public AttachmentPreviewFacade(WiperApplication application)
    {
        this.bitmapLruCache = createCache(application.getApplicationContext());
        // The application itself serves as the Context, so the provider's thumbnail size is
        // derived from it.
        this.attachmentPreviewProvider = new AndroidAttachmentPreviewProvider(application);
        this.cachedAttachmentPreviewProvider = new CachedAttachmentPreviewProvider(attachmentPreviewProvider, bitmapLruCache);
    }

    private BitmapLruCache createCache(Context context)
    {
        // Disk caching is off, so cached previews live only in memory, with a memory budget sized
        // from the heap.
        return new BitmapLruCache.Builder(context)
                .setDiskCacheEnabled(false)
                .setMemoryCacheEnabled(true)
                .setMemoryCacheMaxSizeUsingHeapSize()
                .setRecyclePolicy(BitmapLruCache.RecyclePolicy.ALWAYS)
                .build();
    }


    public AndroidAttachmentPreviewProvider getAttachmentPreviewProvider()
    {
        return attachmentPreviewProvider;
    }

    public CachedAttachmentPreviewProvider getCachedAttachmentPreviewProvider()
    {
        return cachedAttachmentPreviewProvider;
    }
}
