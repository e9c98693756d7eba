/*
 * Turns an EmailContent into an ACTION_SEND intent and wraps it in a chooser limited to e-mail
 * apps. Each part is copied into its standard extra only when present. Recipient collections must
 * be non-empty, texts must not be blank, and the attachment is passed as a file URI. The chooser
 * step then queries mailto handlers and targets each one with a copy of the built intent.
 */
package com.ralvera.android.utils.intent.email;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralvera.android.utils.intent.IntentBuilder;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public final class EmailIntentBuilder extends IntentBuilder {
    private static final String EMAIL_INTENT_TYPE = "message/rfc822";
    private static final String EXTRA_INTENT_HTML_TEXT = "android.intent.extra.HTML_TEXT";

    private EmailIntentBuilder() {
    }

    public static Intent build(Context context, EmailContent content, String chooserTitle) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType(EMAIL_INTENT_TYPE);

        final Collection<String> to = content.getTo();
        final Collection<String> bcc = content.getBcc();

        // An empty recipient collection is skipped, so the extra stays unset rather than holding
        // an empty array.
        if (to != null && false == to.isEmpty()) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[to.size()]));
        }

        if (bcc != null && false == bcc.isEmpty()) {
            emailIntent.putExtra(Intent.EXTRA_BCC, bcc.toArray(new String[bcc.size()]));
        }

        if (StringUtils.isNotBlank(content.getSubject())) {
            final String subject = content.getSubject();
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // isNotBlank accepts any CharSequence, so a styled body is checked the same way, and a
        // body of only whitespace is left out.
        if (StringUtils.isNotBlank(content.getBody())) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, content.getBody());
        }

        if (StringUtils.isNotBlank(content.getHtmlBody())) {
            emailIntent.putExtra(EXTRA_INTENT_HTML_TEXT, content.getHtmlBody());
        }

        if (content.getAttachment() != null) {
            // Uri.fromFile produces a file URI that the receiving app must read directly from the
            // path.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(content.getAttachment()));
        }

        return create(context, emailIntent, chooserTitle);
    }

    private static Intent create(Context context, Intent source, CharSequence chooserTitle) {
        // A mailto query limits the chooser to e-mail apps
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@mail.example", null));
        return createOnlyChooserIntent(context, intent, source, chooserTitle);
    }
}
