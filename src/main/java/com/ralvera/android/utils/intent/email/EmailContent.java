/*
 * Mutable holder for the parts of an e-mail to send; Lombok generates a getter and setter for each
 * field, and any of them may be left null.
 */
package com.ralvera.android.utils.intent.email;

import java.io.File;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmailContent {
    private Collection<String> to;
    private Collection<String> bcc;
    private String subject;
    private CharSequence body;
    private String htmlBody;
    private File attachment;
}
