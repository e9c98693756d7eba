/*
 * Holds the contents of one outgoing message: text, media, transactions, location, and attachments
 * that move from pendingUploads to attachments as uploads finish. putInCache stores an upload's
 * progress future in cache and attaches a LoadCallback. On success the callback moves the source
 * into the completed list; on failure it only forgets the future. Changes to those three
 * structures run through serialExecutor. getAttachmentViews shows completed attachments through
 * mapper and pending ones as CachedPage views that read progress from cache. Subclasses supply
 * load.
 */
package com.ralvera;

import static com.ralvera.Preconditions.checkNotNull;
import static com.ralvera.ProgressFutures.fromFuture;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.client.media.MediaItem;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * Base for a chat message being composed or sent: completed attachments live in attachments,
 * attachments still uploading live in pendingUploads, and in-flight uploads are tracked in cache keyed by
 * their source.
 */
public abstract class MessageSource implements ChatContents, Identifiable<String> {
    /**
     * Keeps only sources that still have at least one entry in pendingUploads; a source whose list is
     * empty is filtered out.
     */
    public static final Predicate<MessageSource> nonEmptyFilter = new HasChatIdsPredicate();
    static final class HasChatIdsPredicate implements Predicate<MessageSource> {
        @Override
        public final boolean apply(MessageSource input) {
            return ! input.getPendingUploads().isEmpty();
        }
    }
    
    /**
     * Lets a single transform over many sources start each one's load and collect the resulting
     * futures.
     */
    public static final Function<MessageSource, ListenableFuture<Void>> loader = new LoadFunction();
    static final class LoadFunction implements Function<MessageSource, ListenableFuture<Void>> {
        @Override
        public final ListenableFuture<Void> apply(MessageSource input) {
            return input.load();
        }
    }
    
    /**
     * Copies the in-flight upload futures at the moment of the call, so later cache changes do not
     * alter the returned list.
     */
    public static final Function<MessageSource, Iterable<ProgressFuture<FullAttachment>>> toAttachments = new Function<MessageSource, Iterable<ProgressFuture<FullAttachment>>>() {
        @Override
        public final Iterable<ProgressFuture<FullAttachment>> apply(@Nonnull MessageSource input) {
            return ImmutableList.copyOf(input.cache.values());
        }
    };

    /**
     * Maps a source to its sourceId, the same value getID returns.
     */
    public static final Function<MessageSource, String> idFunction = new Function<MessageSource, String>() {
        @Override
        public final String apply(@Nonnull MessageSource input) {
            return input.sourceId;
        }
    };
    
    /**
     * Builds one CachedPage per pending upload for getAttachmentViews.
     */
    private final Function<UploadSource, Attachment> entryFactory = new CacheEntryFunction();
    final class CacheEntryFunction implements Function<UploadSource, Attachment> {
        @Override
        public final Attachment apply(UploadSource input) {
            return new CachedPage(input);
        }
    }
    
    /**
     * Attachment view over an UploadSource whose upload has not finished; as an inner class it
     * reads the enclosing source's cache, mapper and executor.
     */
    final class CachedPage extends AbstractAttachment {
        public CachedPage(UploadSource source) {
            super(source);
        }

        @Override
        public final String getPath() {
            return attachedData.getPath();
        }

        @Override
        public final boolean fileExists() {
            return new File(attachedData.getPath()).exists();
        }

        @Override
        public final ProgressFuture<Attachment> getUploadProgress() {
            // Null when no future is stored for this source, as before putInCache or after
            // LoadCallback has removed it; otherwise the FullAttachment progress is mapped to an
            // Attachment on executor.
            return cache.get(attachedData) == null ? null : ProgressFutures.transform(cache.get(attachedData), mapper, executor);
        }

        @Override
        public final boolean isUploading() {
            // True only while the upload's future is still in cache; LoadCallback drops it on both
            // success and failure.
            return cache.containsKey(attachedData);
        }
    }
    
    /**
     * putInCache registers one of these for each upload source it is given.
     */
    public final class LoadCallback implements FutureCallback<FullAttachment> {
        private final UploadSource source;

        public LoadCallback(UploadSource source) {
            this.source = source;
        }

        @Override
        public final void onSuccess(final FullAttachment result) {
            final UploadSource key = source;

            // The updates run through serialExecutor so that pendingUploads, cache and attachments, which are
            // plain lists and a HashMap, are changed one task at a time.
            serialExecutor.run(new Runnable() {
                public final void run() {
                    // remove uses UploadSource equals and takes out the first match; the finished
                    // attachment is then appended, so getAttachmentViews lists it among the
                    // completed ones.
                    pendingUploads.remove(key);
                    cache.remove(key);
                    attachments.add(result);
                }
            });
        }
    
        /**
         * On failure the source stays in pendingUploads, so it still shows as a CachedPage and
         * nonEmptyFilter still keeps this message; only the future is forgotten, which makes
         * isUploading false.
         */
        @Override
        public final void onFailure(Throwable t) {
            final UploadSource key = source;
    
            serialExecutor.run(new Runnable() {
                public final void run() {
                    cache.remove(key);
                }
            });
        }
    }
    
    @Override
    public String getID() {
        return sourceId;
    }

    /**
     * Also returned by getID and idFunction; the shorter constructor builds it from a fixed prefix
     * and a fresh random UUID for each instance.
     */
    final String sourceId;
    final          String                     text;
    final          Collection<MediaItem>      media;
    
    /**
     * pendingUploads and attachments are mutable copies made in the constructor; LoadCallback
     * moves entries from the first into the second.
     */
    protected final List<UploadSource>        pendingUploads;
    protected final List<FullAttachment>      attachments;
    protected final Collection<Transaction2>  transactions;
    
    final Optional<GeoLocation2> location;

    final SynchronizedExecutor serialExecutor = SynchronizedExecutor.create();
    
    private final Function<FullAttachment, Attachment> mapper;

    private final Executor executor;

    /**
     * HashMap with no locking of its own; changes are made inside serialExecutor tasks, as LoadCallback
     * does.
     */
    final Map<UploadSource, ProgressFuture<FullAttachment>> cache = Maps.newHashMap();
    
    /**
     * Protected and not final, so subclasses may reassign it; the constructor rejects null.
     */
    protected Timestamp lastActivity;

    protected MessageSource(String sourceId, String text, Collection<MediaItem> content, Iterable<UploadSource> pendingUploads,
                            Iterable<FullAttachment> attachments, Collection<Transaction2> transactions, Timestamp lastActivity,
                            Optional<GeoLocation2> location, Function<FullAttachment, Attachment> mapper, Executor executor) {
        this.sourceId    = sourceId;
        this.text    = text;
        // pendingUploads and attachments become new mutable ArrayLists, so later moves between
        // them leave the caller's iterables untouched; media and transactions become immutable
        // lists.
        this.media    = ImmutableList.copyOf(content);
        this.pendingUploads     = Lists.newArrayList(pendingUploads);
        this.attachments  = Lists.newArrayList(attachments);
        this.transactions = ImmutableList.copyOf(transactions);
        // The last-activity timestamp, mapper and executor are required and rejected when null;
        // the text and location are stored as given.
        this.lastActivity = checkNotNull(lastActivity);
        this.location  = location;
        
        this.mapper = checkNotNull(mapper);
        this.executor = checkNotNull(executor);
    }

    protected MessageSource(String text, Collection<MediaItem> content, Iterable<UploadSource> pendingUploads,
                            Iterable<FullAttachment> attachments, Collection<Transaction2> transactions, Timestamp lastActivity,
                            Optional<GeoLocation2> location, Function<FullAttachment, Attachment> mapper, Executor executor) {
        // The id is the literal prefix followed by the UUID's string form, with nothing between
        // them.
        this("wiper-android-" + UUID.randomUUID().toString(),
                text, content, pendingUploads, attachments, transactions, lastActivity, location, mapper, executor);
    }

    public abstract ListenableFuture<Void> load();

    /**
     * Calling this twice with the same source replaces the stored future in the HashMap and adds a
     * second callback.
     */
    public final void putInCache(final UploadSource source, final ProgressFuture<FullAttachment> upload) {
        serialExecutor.run(new Runnable() {
            public final void run() {
                cache.put(source, upload);
            }
        });
        // at once on the upload's thread, before the send waiting on the upload (added after this)
        // builds the stanza from attachments: on the callback executor it could come too late
        Futures.addCallback(upload, new LoadCallback(source));
    }

    /**
     * Completed attachments come first, then pending ones; the list is an immutable snapshot, but
     * each CachedPage in it keeps reading the live cache.
     */
    public final List<Attachment> getAttachmentViews() {
        Iterable<Attachment> cached = CollectionUtils.transform(pendingUploads, entryFactory);
        
        Iterable<Attachment> complete = CollectionUtils.transform(attachments, mapper);
        Iterable<Attachment> result = CollectionUtils.concat(complete, cached);

        return ImmutableList.copyOf(result);
    }
    
    /**
     * Returns the live mutable list, not a copy, so callers see LoadCallback's removals.
     */
    public final List<UploadSource> getPendingUploads() {
        return pendingUploads;
    }

    /**
     * Also returns the live list; FailedMessageStore converts it lazily when it builds rows.
     */
    public final List<FullAttachment> getCompletedAttachments() {
        return attachments;
    }

    /**
     * Returns the same live list as getCompletedAttachments.
     */
    @Override
    public final Collection getAttachments() {
        return attachments;
    }

    @Override
    public final Collection<MediaItem> getMedia() {
        return media;
    }

    @Override
    public final Collection<Transaction2> getTransactions() {
        return transactions;
    }
    
    @Override
    public final Timestamp getLastActivity() {
        return lastActivity;
    }
    
    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final Optional<GeoLocation2> getLocation() {
        return location;
    }
}
