/*
 * Models a delay element in the urn:xmpp:delay namespace: a required timestamp plus an optional
 * sender and text, with value equality and XML output. The package-private text and from fields
 * are filled by DelayExtensionProvider while parsing and while intercepting outgoing stanzas.
 */
package com.ralvera;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;
import com.google.common.base.Preconditions;

public class DelayExtension implements ExtensionElement {
    /**
     * Final and non-null, so equals, hashCode and toXML can dereference it without checks.
     */
    public final Date stamp;
    String text;
    String from;

    /**
     * Stamps the element with the current time at construction.
     */
    public DelayExtension() {
        this(new Date());
    }

    public DelayExtension(Date stamp) {
        this.stamp = Preconditions.checkNotNull(stamp);
    }


    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof DelayExtension)) {
            return false;
        } else {
            DelayExtension other = (DelayExtension)o;

            if(!(other instanceof DelayExtension)) {
                return false;
            } else if(this.stamp.getTime() != other.stamp.getTime()) {
                return false;
            } else {
                Object this$text = this.text;
                Object other$text = other.text;
                if(this$text == null) {
                    if(other$text != null) {
                        return false;
                    }
                } else if(!this$text.equals(other$text)) {
                    return false;
                }

                Object this$from = this.from;
                Object other$from = other.from;
                if(this$from == null) {
                    if(other$from != null) {
                        return false;
                    }
                } else if(!this$from.equals(other$from)) {
                    return false;
                }

                return true;
            }
        }
    }

    public String getElementName() {
        return "delay";
    }

    public String getNamespace() {
        return "urn:xmpp:delay";
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        long $stamp = this.stamp.getTime();
        // Folds the 64-bit millisecond value into an int the same way Long.hashCode does, which
        // keeps the hash consistent with equals comparing those milliseconds.
        result = result * PRIME + (int)($stamp >>> 32 ^ $stamp);
        Object $text = this.text;
        result = result * PRIME + ($text == null?0:$text.hashCode());
        Object $from = this.from;
        result = result * PRIME + ($from == null?0:$from.hashCode());
        return result;
    }

    public CharSequence toXML() {
        final String element = this.getElementName();

        StringBuilder xml = new StringBuilder("<" + element + " xmlns='" + this.getNamespace() + "'");

        // From and text are written only when StringUtils2.isNotEmpty accepts them, and both are
        // XML-escaped.
        if (StringUtils2.isNotEmpty(from)) {
            xml.append(" from='" + StringUtils.escapeForXML(from) + "'");
        }

        // The element name here is "delay", so XmppDateUtils.format takes its non-legacy branch
        // and writes a zero offset as Z.
        xml.append(" stamp='" + XmppDateUtils.format(element, stamp) + "'");

        // With text, the element gets a body and a closing tag; without text, it closes itself.
        if (StringUtils2.isNotEmpty(text)) {
            xml.append(">" + StringUtils.escapeForXML(text) + "</" + element + ">");
        } else {
            xml.append("/>");
        }

        return xml.toString();
    }
}
