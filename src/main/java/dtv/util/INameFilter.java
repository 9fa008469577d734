package dtv.util;

/**
 * Accepts or refuses a name.
 */
public interface INameFilter {
  boolean accept(String argName);
}
