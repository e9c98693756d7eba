/*
 * Names billing item types by the string the billing service expects, with constants for in-app
 * products and subscriptions. ItemTypeValue does not override equals, so two instances holding the
 * same string are equal only if they are the same object.
 */
package com.ralvera;

public interface ItemType {

    String getValue();

    final public static ItemType IN_APP = ItemTypeValue.of("inapp");
    final public static ItemType SUBS = ItemTypeValue.of("subs");

    final static class ItemTypeValue implements ItemType {
        private final String value;

        private ItemTypeValue(final String value) {
            this.value = value;
        }

        public static ItemTypeValue of(final String value) {
            return new ItemTypeValue(value);
        }

        @Override
        public String getValue() { return value; }
    }
}
