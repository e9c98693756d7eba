/*
 * Holds a byte array in memory and gives out a fresh ByteArrayInputStream over it each time it is
 * consumed, so one Blob can be read many times. The read and tryRead factories go the other way.
 * They drain a managed InputStream through the Reader consumer, which copies every byte into a
 * buffer and wraps the result. The managed wrapper then closes the source stream whether copying
 * ends or fails.
 */
package com.ralvera.utils.io;

import com.ralvera.utils.Try;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class Blob extends ManagedCloseable<InputStream> {

  /**
   * Shared stateless consumer that turns a whole stream into a Blob; it does not close the stream
   * it gets, because the Managed calling it does that.
   */
  public static final Consumer<? super InputStream, Blob, IOException> read = new Reader();

  public static Blob raw(byte[] data) { return new Blob(data); }
  public static Blob read(InputStream data) throws IOException { return read(ManagedCloseable.of(data)); }
  public static Try<Blob> tryRead(InputStream data) { return tryRead(ManagedCloseable.of(data)); }

  public static Blob read(Managed<? extends InputStream> data) throws IOException {
    return data.consume(read);
  }

  public static Try<Blob> tryRead(Managed<? extends InputStream> data) {
    return data.tryToConsume(read);
  }

  private final byte[] data;

  private Blob(byte[] data) {
    // Null and zero-length arrays both become a new empty array, so data is never null and
    // toString, equals and hashCode need no null checks.
    this.data = emptyIfNull(data);
  }

  public byte[] getData() { return this.data; }

  @Override public String toString() {
    return "Blob(" + data.length + " bytes)";
  }

  @Override protected InputStream getResource() {
    return new ByteArrayInputStream(data);
  }

  private static byte[] emptyIfNull(byte[] data) {
    return ArrayUtils.isEmpty(data) ? new byte[0] : data;
  }

  @SuppressWarnings("all")
  public boolean canEqual(final Object other) {
    return other instanceof Blob;
  }

  @Override
  @SuppressWarnings("all")
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof Blob)) return false;
    final Blob other = (Blob) o;
    if (!other.canEqual((Object)this)) return false;
    if (!java.util.Arrays.equals(this.getData(), other.getData())) return false;
    return true;
  }

  @Override
  @SuppressWarnings("all")
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = result * PRIME + java.util.Arrays.hashCode(this.getData());
    return result;
  }

  private static class Reader implements Consumer<InputStream, Blob, IOException> {
    @Override public Blob apply(final InputStream input) throws IOException {
      return of(new ByteArrayOutputStream()).consume(
        new Consumer<ByteArrayOutputStream, Blob, IOException>() {
          @Override public Blob apply(ByteArrayOutputStream byteArrayOutputStream) throws IOException {
            // Reads the input to its end; an IOException here propagates after consume has closed
            // the buffer.
            IOUtils.copy(input, byteArrayOutputStream);

            return new Blob(byteArrayOutputStream.toByteArray());
          }
        }
      );
    }
  }
}
