/*
 * Hands out FastDateFormat instances, which are immutable and thread-safe, so one shared instance
 * can serve many threads.
 */
package dtv.util;

import java.text.Format;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Formats that may be shared between threads.
 */
public final class ThreadSafeFormat {
  private ThreadSafeFormat() {
  }

  public static Format getDateInstance(String argPattern, TimeZone argTimeZone) {
    return FastDateFormat.getInstance(argPattern, argTimeZone);
  }
}
