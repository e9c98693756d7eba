package com.ralvera.stub.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own server (XMPP side): the element tree of one stanza and a tolerant
 * reader of an XMPP stream (stream header, stanzas, stream end).
 */
final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    private String text = "";
    Xml parent;

    Xml(String name) {
        this.name = name;
    }

    static Xml of(String name, String ns) {
        return new Xml(name).attr("xmlns", ns);
    }

    Xml attr(String key, String value) {
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml add(Xml child) {
        if (child != null) {
            child.parent = this;
            children.add(child);
        }
        return this;
    }

    /** Adds a text node (an Xml without a name). */
    Xml text(String value) {
        if (name == null) {
            text = value == null ? "" : value;
            return this;
        }
        return value == null || value.isEmpty() ? this : add(new Xml(null).text(value));
    }

    /** The text directly inside this element. */
    String text() {
        if (name == null) {
            return text;
        }
        StringBuilder b = new StringBuilder();
        for (Xml c : children) {
            if (c.name == null) {
                b.append(c.text);
            }
        }
        return b.toString();
    }

    String ns() {
        String own = attrs.get("xmlns");
        return own != null ? own : parent != null ? parent.ns() : "jabber:client";
    }

    Xml child(String childName, String ns) {
        for (Xml c : children) {
            if (childName.equals(c.name) && (ns == null || ns.equals(c.ns()))) {
                return c;
            }
        }
        return null;
    }

    Xml childNs(String ns) {
        for (Xml c : children) {
            if (c.name != null && ns.equals(c.ns())) {
                return c;
            }
        }
        return null;
    }

    String childText(String childName) {
        Xml c = child(childName, null);
        return c == null ? null : c.text();
    }

    void remove(String childName, String ns) {
        Xml c;
        while ((c = child(childName, ns)) != null) {
            children.remove(c);
        }
    }

    Xml copy() {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text = text;
        for (Xml ch : children) {
            c.add(ch.copy());
        }
        return c;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b);
        return b.toString();
    }

    private void write(StringBuilder b) {
        if (name == null) {
            b.append(escape(text));
            return;
        }
        b.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            b.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
        }
        if (children.isEmpty()) {
            b.append("/>");
            return;
        }
        b.append('>');
        for (Xml c : children) {
            c.write(b);
        }
        b.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '\'': b.append("&apos;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                b.append(c);
                i++;
                continue;
            }
            String e = s.substring(i + 1, semi);
            if (e.equals("lt")) b.append('<');
            else if (e.equals("gt")) b.append('>');
            else if (e.equals("amp")) b.append('&');
            else if (e.equals("apos")) b.append('\'');
            else if (e.equals("quot")) b.append('"');
            else if (e.startsWith("#x")) b.appendCodePoint(Integer.parseInt(e.substring(2), 16));
            else if (e.startsWith("#")) b.appendCodePoint(Integer.parseInt(e.substring(1)));
            else b.append('&').append(e).append(';');
            i = semi + 1;
        }
        return b.toString();
    }

    /** Reads an XMPP stream: a header (returned with no children), then whole stanzas, null at its end. */
    static final class StreamReader {
        private final Reader in;
        private int peeked = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        Xml next() throws IOException {
            Xml current = null;
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    if (current != null) {
                        text.append((char) c);
                    }
                    continue;
                }
                int n = peek();
                if (n == '!' || n == '?') {
                    String skipped = readUntil('>');
                    if (skipped.startsWith("![CDATA[")) {
                        while (!skipped.endsWith("]]")) {
                            skipped += ">" + readUntil('>');
                        }
                        if (current != null) {
                            text.append(escape(skipped.substring(8, skipped.length() - 2)));
                        }
                    }
                    continue;
                }
                if (current != null && text.length() > 0) {
                    current.add(new Xml(null).text(unescape(text.toString())));
                }
                text.setLength(0);
                if (n == '/') {
                    readUntil('>');
                    if (current == null || current.parent == null) {
                        return current;
                    }
                    current = current.parent;
                    continue;
                }
                String tag = readTag();
                boolean empty = tag.endsWith("/");
                Xml el = parseTag(empty ? tag.substring(0, tag.length() - 1) : tag);
                if (current == null && el.name.equals("stream:stream")) {
                    return el;
                }
                if (current != null) {
                    current.add(el);
                } else if (empty) {
                    return el;
                }
                if (!empty) {
                    current = el;
                }
            }
        }

        private String readTag() throws IOException {
            StringBuilder b = new StringBuilder();
            char quote = 0;
            while (true) {
                int c = read();
                if (c < 0) {
                    throw new IOException("stream ended in a tag");
                }
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    quote = (char) c;
                } else if (c == '>') {
                    return b.toString().trim();
                }
                b.append((char) c);
            }
        }

        private String readUntil(char end) throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = read()) >= 0 && c != end) {
                b.append((char) c);
            }
            return b.toString();
        }

        private static Xml parseTag(String tag) {
            int i = 0;
            while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) {
                i++;
            }
            Xml el = new Xml(tag.substring(0, i));
            while (i < tag.length()) {
                int eq = tag.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String key = tag.substring(i, eq).trim();
                int q = eq + 1;
                while (Character.isWhitespace(tag.charAt(q))) {
                    q++;
                }
                char quote = tag.charAt(q);
                int close = tag.indexOf(quote, q + 1);
                el.attrs.put(key, unescape(tag.substring(q + 1, close)));
                i = close + 1;
            }
            return el;
        }
    }
}
