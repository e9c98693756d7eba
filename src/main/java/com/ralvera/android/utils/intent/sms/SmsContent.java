/*
 * Mutable holder for an SMS message's recipients and body, read by SmsIntentBuilder.build; both
 * fields stay null until their setters are called.
 */
package com.ralvera.android.utils.intent.sms;

import java.util.Collection;

public class SmsContent {

    private Collection<String> recipients;

    private String body;

    public String getBody() {
        return body;
    }

    public Collection<String> getRecipients() {
        return recipients;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRecipients(Collection<String> recipients) {
        this.recipients = recipients;
    }

}
