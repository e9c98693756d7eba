/*
 * Function from Input to a possibly null Output that may throw the checked Error type.
 */
package com.ralvera;

import javax.annotation.Nullable;

public interface ThrowingFunction <Input, Output, Error extends Exception>
{
  @Nullable Output apply(final Input input) throws Error;
}
