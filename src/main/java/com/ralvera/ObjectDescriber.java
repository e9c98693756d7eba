/*
 * Appends a short identity summary of an object: its class name, '{' and its identity hash in hex.
 */
package com.ralvera;

public final class ObjectDescriber {
    public static void appendSummary(Object obj, StringBuilder sb) {
        if(obj == null) {
            sb.append("null");
        } else {
            String className = obj.getClass().getSimpleName();
            // Anonymous classes have an empty simple name; then a.b.Outer$1 gives Outer$1.
            if(className == null || className.length() <= 0) {
                className = obj.getClass().getName();
                int lastDot = className.lastIndexOf('.');
                if(lastDot > 0) className = className.substring(lastDot + 1);
            }
            sb.append(className);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(obj)));
        }
    }
}
