package dtv.util.config;

import java.net.URL;

/**
 * A configuration source found at a URL under a config root.
 */
public class UrlConfigSource implements IConfigSource {
  private final URL _url;
  private final String _configRoot;

  public UrlConfigSource(URL argUrl, String argConfigRoot) {
    _url = argUrl;
    _configRoot = argConfigRoot;
  }

  @Override
  public String getFullLocation() {
    return _url.toExternalForm();
  }

  @Override
  public String toString() {
    return _configRoot + ": " + getFullLocation();
  }
}
