package dtv.util;

import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * String helpers.
 */
public final class StringUtils {
  /** The platform line separator. */
  public static final String NEW_LINE = System.lineSeparator();

  private StringUtils() {
  }

  public static String fill(char argChar, int argCount) {
    return org.apache.commons.lang3.StringUtils.repeat(argChar, argCount);
  }

  public static String fill(String argValue, int argCount) {
    return org.apache.commons.lang3.StringUtils.repeat(argValue, argCount);
  }

  public static boolean isEmpty(String argValue) {
    return org.apache.commons.lang3.StringUtils.isEmpty(argValue);
  }

  /** @return the value, or "" for null */
  public static String nonNull(String argValue) {
    return org.apache.commons.lang3.StringUtils.defaultString(argValue);
  }

  /**
   * Replaces each <code>${name}</code> with the property of that name; unknown names stay as they are.
   */
  public static String replaceVariables(String argValue, Properties argProperties) {
    return StringSubstitutor.replace(argValue, argProperties);
  }

  /** Splits on the separator, dropping empty pieces. */
  public static String[] split(String argValue, char argSeparator) {
    return org.apache.commons.lang3.StringUtils.split(argValue, argSeparator);
  }

  /** @return the byte count in a readable form, such as "12 GB" */
  public static String byteCountToHumanReadible(long argBytes) {
    return FileUtils.byteCountToDisplaySize(argBytes);
  }
}
