/*
 * Builds an SMS compose intent from an SmsContent, packed into a chooser. The recipients go into
 * an "smsto" URI, and the body goes into the "sms_body" extra.
 */
package com.ralvera.android.utils.intent.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralvera.android.utils.intent.IntentBuilder;

import org.apache.commons.lang3.StringUtils;

public final class SmsIntentBuilder extends IntentBuilder {

    private static final String SMS_BODY = "sms_body";
    private static final String SMS_TYPE = "smsto";


    private SmsIntentBuilder() {
    }

    public static Intent build(Context context, SmsContent content, String chooserTitle) {
        // Recipients are joined with ';', so ["555","777"] gives the URI smsto:555;777.
        Uri smsUri = Uri.parse(SMS_TYPE + ':' + StringUtils.join(content.getRecipients(), ";"));
        Intent source = new Intent(Intent.ACTION_SENDTO, smsUri);

        source.putExtra(SMS_BODY, content.getBody());

        return create(context, source, chooserTitle);
    }

    private static Intent create(Context context, Intent source, CharSequence chooserTitle) {
        // This second SENDTO intent has the fixed scheme-specific part "0" and no fragment. It is
        // passed to createOnlyChooserIntent along with the source intent, which carries the real
        // recipients and body.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(SMS_TYPE, "0", null));

        return createOnlyChooserIntent(context, intent, source, chooserTitle);
    }

}
