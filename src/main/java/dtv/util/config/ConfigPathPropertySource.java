package dtv.util.config;

import java.util.Properties;

/**
 * The config path variables (<code>xstore.config.path.*</code>), taken from the system properties. The base
 * features and global extensions are empty when unset.
 */
public final class ConfigPathPropertySource {
  private static final String PREFIX = "xstore.config.path.";
  private static final ConfigPathPropertySource INSTANCE = new ConfigPathPropertySource();

  public static ConfigPathPropertySource getInstance() {
    return INSTANCE;
  }

  public Properties getProperties() {
    Properties props = new Properties();
    props.setProperty(PREFIX + "base.features", "");
    props.setProperty(PREFIX + "global.extensions", "");
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith(PREFIX)) {
        props.setProperty(name, System.getProperty(name));
      }
    }
    return props;
  }
}
