/*
 * Holds an email's recipients, subject, plain and HTML bodies and an optional attachment. The
 * content is filled through a builder whose public fields are set directly before build is called.
 */
package com.ralvera;

import java.io.File;
import java.util.Collection;

public final class EmailContent {

    Collection<String> to;
    Collection<String> bcc;
    String subject;
    CharSequence body;
    String htmlBody;
    File attachment;

    /**
     * Instances are created through the builder. The collections are stored by reference, so
     * changes the caller makes to them later still show.
     */
    EmailContent(Collection<String> to, Collection<String> bcc, String subject, CharSequence body, String htmlBody, File attachment) {
        this.to = to;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.htmlBody = htmlBody;
        this.attachment = attachment;
    }

    public static final class EmailContentBuilder {
        public Collection<String> to;
        public Collection<String> bcc;
        public String subject;
        public CharSequence body;
        public String htmlBody;
        public File attachment;

        /**
         * Any field left unset arrives as null, and EmailIntents skips null and empty values.
         */
        public EmailContent build() {
            return new EmailContent(to, bcc, subject, body, htmlBody, attachment);
        }

        @Override
        public String toString() {
            return "EmailContent.Builder(to=" + this.to + ", bcc=" + this.bcc + ", subject=" + this.subject + ", body=" + this.body + ", htmlBody=" + this.htmlBody + ", attachment=" + this.attachment + ")";
        }
    }
}
