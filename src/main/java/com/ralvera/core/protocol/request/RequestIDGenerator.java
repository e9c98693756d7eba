/*
 * Supplies request ids of the form prefix-random-counter. The eight alphanumeric characters are
 * drawn once per generator, and the counter comes from the inherited getNextID().
 */
package com.ralvera.core.protocol.request;

import com.google.common.base.Supplier;
import com.ralvera.IdGenerator2;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.Validate;

public class RequestIDGenerator extends IdGenerator2 implements Supplier<String> {

    private final String randomPart = RandomStringUtils.randomAlphanumeric(8);

    private final String prefix;

    public RequestIDGenerator(String prefix) {
        // Validate.notBlank rejects a null or blank prefix at construction, so every id starts
        // with real text.
        this.prefix = Validate.notBlank(prefix);
    }

    @Override
    public String get() {
        return this.prefix + "-" + randomPart + "-" + getNextID();
    }

}
