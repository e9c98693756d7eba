/*
 * Turns an EmailContent into a send intent that carries only its non-empty parts as extras. It
 * then wraps the intent in a chooser limited to apps that handle mailto links.
 */
package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.util.Collection;

public final class EmailIntents {

    public static Intent createEmailIntent(Context context, EmailContent emailContent, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The RFC 822 message type steers the send toward mail apps.
        intent.setType("message/rfc822");

        final Collection<String> to = emailContent.to;
        final Collection<String> bcc = emailContent.bcc;

        if (to != null && !to.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[to.size()]));
        }

        if (bcc != null && !bcc.isEmpty()) {
            intent.putExtra(Intent.EXTRA_BCC, bcc.toArray(new String[bcc.size()]));
        }

        if (StringUtils2.hasText(emailContent.subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, emailContent.subject);
        }

        if (StringUtils2.hasText(emailContent.body)) {
            intent.putExtra(Intent.EXTRA_TEXT, emailContent.body);
        }

        if (StringUtils2.hasText(emailContent.htmlBody)) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, emailContent.htmlBody);
        }

        if (emailContent.attachment != null) {
            // The authority is the package name plus .email and must match a FileProvider declared
            // by the app. The read-grant flag lets the chosen app open the attachment URI.
            final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".email", emailContent.attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // This address only serves to find apps that handle mailto and is never put into the
        // outgoing intent.
        final Intent filterIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));

        return ChooserIntentFactory.createChooser(context, filterIntent, intent, chooserTitle);
    }
}
