package dtv.util;

import java.util.concurrent.ThreadFactory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Thread factories.
 */
public final class DtvThreadFactory {
  private DtvThreadFactory() {
  }

  /** @return a factory of daemon threads named prefix-0, prefix-1, ... */
  public static ThreadFactory makeForDaemons(String argPrefix) {
    return new ThreadFactoryBuilder().setNameFormat(argPrefix.replace("%", "%%") + "-%d").setDaemon(true).build();
  }
}
