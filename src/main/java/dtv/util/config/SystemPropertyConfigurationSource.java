/*
 * Exposes the JVM's live system properties as one shared configuration source.
 */
package dtv.util.config;

import java.util.Properties;

/**
 * Configuration from the system properties.
 */
public final class SystemPropertyConfigurationSource {
  private static final SystemPropertyConfigurationSource INSTANCE = new SystemPropertyConfigurationSource();

  public static SystemPropertyConfigurationSource getInstance() {
    return INSTANCE;
  }

  public Properties getProperties() {
    // This is the live object and not a copy, so changes made through it alter the whole JVM's
    // properties.
    return System.getProperties();
  }
}
