/*
 * Reads a whole InputStream as UTF-8 text, and tests strings for null or emptiness. readStream
 * fills a char buffer repeatedly, appending each chunk until the end of the stream, and then
 * closes the reader.
 */
package com.galrelin.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/** Utility class for reading InpuStreams to strings. */
public class StreamUtil {
  /** Returns a string representation of an input stream. */
  public static String readStream(InputStream inputStream, int chunkSizeInKb) {
    // The buffer holds chunkSizeInKb chars, so each read returns at most that many.
    char[] buffer = new char[chunkSizeInKb];
    StringBuilder out = new StringBuilder();
    try {
      Reader in = new InputStreamReader(inputStream, "UTF-8");
      try {
        for (;;) {
          int rsz = in.read(buffer, 0, buffer.length);
          // read returns -1 only at the end of the stream.
          if (rsz < 0)
            break;
          out.append(buffer, 0, rsz);
        }
      } catch (IOException ex) {
        // Ignore and return better-than-nothing result.
      } finally {
        try {
          // Closing the reader also closes inputStream. A read error only stops the loop, and the
          // text read so far is still returned.
          in.close();
        } catch (IOException exc) {
          // End of story, return better-than-nothing result.
        }
      }
    } catch (UnsupportedEncodingException ex) {
      // Ignore, return an empty result.
    }

    // Empty when UTF-8 is unsupported or nothing was read.
    return out.toString();
  }

  /** Null-safe and NullPointerException-safe isEmpty(). */
  public static boolean isEmpty(String testString) {
    // Whitespace-only strings such as " " count as non-empty.
    boolean result = (testString==null || testString.length()==0);
    return result;
  }
}
