/*
 * A function that may return null and may throw the checked Error type.
 */
package com.ralvera.utils.io;

import javax.annotation.Nullable;

public interface Consumer<Input, Output, Error extends Exception> {
  @Nullable Output apply(Input input) throws Error;
}
