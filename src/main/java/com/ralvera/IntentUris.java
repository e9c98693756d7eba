/*
 * Turns an incoming intent into at most one app URI. View and main intents yield their data URI.
 * Send intents gather shared stream URIs and text, keep only the URIs this app can grant itself
 * read access to, and build a chat link through WiperLink. Any other action yields absent.
 */
package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

public final class IntentUris {

    static final Logger logger = LoggerFactory.getLogger(IntentUris.class);

    private IntentUris() {
        throw Exceptions.unsupported("STUB!");
    }

    public static Optional<Uri> extractUri(final Context context, final Intent intent) {
        // An intent without an action yields absent; otherwise the action selects the extraction
        // path.
        return OptionalUtils.flatMapOptional(Optional.fromNullable(intent.getAction()), new Function<String, Optional<Uri>>() {
            @Override
            public Optional<Uri> apply(@Nonnull String action) {
                switch (action) {
                    case Intent.ACTION_SEND:
                    case Intent.ACTION_SEND_MULTIPLE:
                        return extractSharedUri(context, intent);
                    case Intent.ACTION_MAIN:
                    case Intent.ACTION_VIEW:
                        return Optional.fromNullable(intent.getData());
                    default:
                        return Optional.absent();
                }
            }
        });
    }

    static Optional<Uri> extractSharedUri(final Context context, final Intent intent) {
        final Optional<String> textOptional;
        final String action = intent.getAction();
        // The action check repeats the caller's switch, so a direct call with any other action
        // gets no text and no URIs and returns absent.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Handle share...
            final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            textOptional = Optional.fromNullable(sharedText);
        } else {
            textOptional = Optional.absent();
        }

        // This is true only when the sender set the read-grant flag; without the flag, the URIs
        // are passed on without a grant check.
        final boolean hasReadUriPermission = (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
                Intent.FLAG_GRANT_READ_URI_PERMISSION;

        Iterable<Uri> uriIterable;
        if (Intent.ACTION_SEND.equals(action)) {
            // ACTION_SEND carries at most one stream URI.
            Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                uriIterable = Collections.singletonList(imageUri);
            } else {
                uriIterable = Collections.emptyList();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> extra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A missing list becomes empty, so the code below never sees null.
            uriIterable = extra != null ? extra : (Iterable<Uri>) Collections.<Uri>emptyList();
        } else {
            uriIterable = Collections.emptyList();
        }

        if (hasReadUriPermission) {
            final String packageName = context.getPackageName();
            // keeps only the uris that read permission could be granted for
            uriIterable = CollectionUtils.filter(uriIterable, new Predicate<Uri>() {
                @Override
                public boolean apply(Uri imageUri) {
                    boolean granted = true;
                    try {
                        // The grant goes to this app's own package, so success shows that the
                        // URI's read access can be passed on.
                        context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ex) {
                        logger.error("Security exception granting uri permission {}.", imageUri);
                        granted = false;
                    }
                    return granted;
                }
            });
        }

        // URIs take precedence: if any remain, the text travels with them, and the text alone is
        // used only when no URI survives.
        boolean hasMediaUris = !CollectionUtils.isEmpty(uriIterable);
        if (hasMediaUris) {
            return Optional.of(WiperLink.buildSendToChatUri(uriIterable, textOptional));
        } else if (textOptional.isPresent()) {
            String sharedText = textOptional.get();
            return Optional.of(WiperLink.sendTextToChat(sharedText));
        }
        return Optional.absent();
    }
}
