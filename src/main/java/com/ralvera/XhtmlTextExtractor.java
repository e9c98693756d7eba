/*
 * Pulls the first XHTML body from a stanza as a string. It falls back to an empty string when the
 * extension is missing, has no bodies, or is registered with another class.
 */
package com.ralvera;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;

public final class XhtmlTextExtractor {
    public static String getXhtmlText(Stanza packet) {
        @Nullable
        XHTMLExtension extension;
        try {
            extension = (XHTMLExtension) packet.getExtension("html", XHTMLExtension.NAMESPACE);
            return extension == null ? ""
                    : StringUtils2.orDefault(CollectionUtils.firstOrDefault(extension.getBodies(), ""), "").toString();
        } catch (ClassCastException cce) {
            return "";
        }
    }
}
