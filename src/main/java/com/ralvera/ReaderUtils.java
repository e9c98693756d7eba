/*
 * Reads a Reader to its end into a caller's StringBuilder and returns how many characters were
 * appended.
 */
package com.ralvera;

import java.io.IOException;
import java.io.Reader;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Another, simpler IOUtils class. */
public class ReaderUtils {
    private static final Logger logger = LoggerFactory.getLogger(ReaderUtils.class);

    public static final long readFully(@Nonnull Reader reader, @Nonnull StringBuilder sb) throws IOException {
        long read = 0;
        char buf[] = new char[256];
        final long maxChars = 0; // No limit
        
        do {
            // Reads up to 256 characters per call; for example, a 600-character source might
            // arrive as 256, 256 and 88, returning 600.
            int r = reader.read(buf);

            if (-1 == r) {
                break;
            }

            sb.append(buf, 0, r);
            read += r;

            // With the limit at zero, the size check below is skipped on every pass.
            if (0 == maxChars) {
                continue;
            }

            if (read > maxChars) {
                String message = "Read more than the limit of " + maxChars + " characters";
                throw new IOException(message);
            }

        } while (true);

        return read;
    }
}
