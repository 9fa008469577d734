package dtv.util.crypto;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The known versions of the cipher file format.
 */
public final class DtvCipherVersions {
  private static final DtvCipherVersions INSTANCE = new DtvCipherVersions();

  public static DtvCipherVersions getInstance() {
    return INSTANCE;
  }

  /** @return the properties of a cipher file */
  static Properties parse(String argContents) throws IOException {
    Properties props = new Properties();
    props.load(new StringReader(argContents));
    return props;
  }

  public List<IDtvCipherVersion> getCipherVersions() {
    return Arrays.asList(DtvCipherVersion.values());
  }

  /** @return the version that reads the cipher file */
  public IDtvCipherVersion getCipherVersionBasedOnContent(String argContents) throws IOException {
    int version = Integer.parseInt(parse(argContents).getProperty("version", "0").trim());
    if (version == 3) {
      return DtvCipherVersion.V3;
    }
    if (version == 1 || version == 2) {
      return DtvCipherVersion.PRE_3;
    }
    throw new IllegalArgumentException("unknown cipher file version " + version);
  }
}
