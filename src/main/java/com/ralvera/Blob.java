/*
 * Wraps a byte array as a scoped resource. Each acquire opens a new ByteArrayInputStream over the
 * array, and the inherited CloseableResource release closes that stream after use. Two Blobs are
 * equal when their arrays hold the same bytes. The nested reader drains an InputStream into an
 * in-memory buffer and builds a Blob from the buffer's bytes.
 */
package com.ralvera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Blob extends CloseableResource
{
  public final byte[] bytes;

  private Blob(final byte[] bytes)
  {
    // When ArrayUtils2.isEmpty accepts the input, a fresh zero-length array is kept instead.
    // Otherwise the caller's array is stored by reference, so later writes to it show through this
    // Blob.
    this.bytes =
      ArrayUtils2.isEmpty(bytes)
        ? new byte[0] : bytes;
  }
  //------------------------------------------------------------------------------------------------------------------

  public static Blob of(final byte[] bytes)
  {
    return new Blob(bytes);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final Object acquire()
  {
    // Each call creates a new stream starting at offset zero, so every use reads the full content.
    return new ByteArrayInputStream(bytes);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean equals(final Object obj)
  {
    if (obj == this) return true;
    if (!Blob.class.isInstance(obj)) return false;
    final Blob other = (Blob) obj;
    if (!(this instanceof Blob)) return false;
    if (!Arrays.equals(this.bytes, other.bytes)) return false;
    
    return true;
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public int hashCode()
  {
    int hash = 0;
    // Hashes the content to match equals. For an empty blob Arrays.hashCode gives 1, so the result
    // is 60.
    hash += Arrays.hashCode(bytes) + 59;
    return hash;
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public String toString()
  {
    // Prints only the size, e.g. "Blob(3 bytes)" for a three-byte array.
    return "Blob(" + bytes.length + " bytes)";
  }
  //------------------------------------------------------------------------------------------------------------------

  static final class StreamBlobReader implements ThrowingFunction <InputStream, Blob, IOException>
  {
    @Override
    public final Blob apply(final InputStream stream) throws IOException
    {
      return
        CloseableResource.ofCloseable(new ByteArrayOutputStream()).use(new ThrowingFunction<ByteArrayOutputStream, Blob, IOException>() {
          @Override
          public final Blob apply(final ByteArrayOutputStream buffer) throws IOException
          {
            // The buffer is released by the enclosing use after this returns or throws.
            Closeables.copy(stream, buffer);
            return new Blob(buffer.toByteArray());
          }
        });
    }
  }

  /**
   * StreamBlobReader has no fields, so this one instance serves all callers.
   */
  public static final ThrowingFunction<? super InputStream, Blob, IOException> reader = new StreamBlobReader();
}
