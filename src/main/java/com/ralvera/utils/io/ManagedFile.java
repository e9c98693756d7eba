/*
 * Opens a new FileInputStream on the given file for each consume, so a file can be read repeatedly
 * with the stream closed after each use.
 */
package com.ralvera.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

public class ManagedFile extends ManagedCloseable<InputStream>  {

  private final File file;

  public ManagedFile(File file) {
    this.file = Validate.notNull(file);
  }

  public static ManagedFile of(File file) { return new ManagedFile(file); }

  /**
   * SneakyThrows lets FileNotFoundException leave getResource undeclared; consume sees it before
   * any resource exists, so nothing is closed.
   */
  @SneakyThrows @Override protected InputStream getResource() {
    return new FileInputStream(file);
  }
}
