/*
 * Accepts a name when it ends with any of the configured endings, checked in array order.
 */
package dtv.util;

/**
 * Accepts names ending with one of the given endings.
 */
public class EndsWithNameFilter implements INameFilter {
  public static final INameFilter XML_EXTENSION_NAME_FILTER = new EndsWithNameFilter(new String[] {".xml"});

  private final String[] _endings;

  public EndsWithNameFilter(String[] argEndings) {
    _endings = argEndings;
  }

  @Override
  public boolean accept(String argName) {
    // An empty endings array refuses every name, while an empty-string ending accepts every name.
    for (String ending : _endings) {
      if (argName.endsWith(ending)) {
        return true;
      }
    }
    return false;
  }
}
