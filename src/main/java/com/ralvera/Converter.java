/*
 * Declares a two-way mapping: forward from source to target, backward again.
 */
package com.ralvera;

public interface Converter<Source, Target> {
    Target forward(Source source);
    Source backward(Target target);
}
