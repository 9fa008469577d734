/*
 * Declares a locator that maps a source string to a list of config sources, with shared constants
 * for spotting XML files by extension.
 */
package dtv.util.config.locator;

import dtv.util.EndsWithNameFilter;
import dtv.util.INameFilter;
import dtv.util.config.IConfigSource;

import java.util.List;

public interface IConfigFileLocator {

  public static final String[] XML_FILE_EXTENSIONS = new String[]{".xml"};
  public static final INameFilter XML_EXTENSION_NAME_FILTER = new EndsWithNameFilter(new String[]{".xml"});

  List<IConfigSource> getConfigSources(String argSource);
}
