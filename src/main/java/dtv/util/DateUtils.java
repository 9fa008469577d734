package dtv.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Date helpers.
 */
public final class DateUtils {
  private DateUtils() {
  }

  /** @return the date at midnight of its day */
  public static Date clearTime(Date argDate) {
    return org.apache.commons.lang3.time.DateUtils.truncate(argDate, Calendar.DAY_OF_MONTH);
  }

  public static Date getNewDate() {
    return new Date();
  }

  /** @param argDateInt a date as yyyyMMdd, such as 20160501 */
  public static Date dateInt2Date(int argDateInt) {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(argDateInt / 10000, (argDateInt / 100) % 100 - 1, argDateInt % 100);
    return cal.getTime();
  }

  /** @return the date as yyyy-MM-dd */
  public static String format(Date argDate) {
    return DateFormatUtils.format(argDate, "yyyy-MM-dd");
  }

  /** @return the date and time as yyyy-MM-dd'T'HH:mm:ss */
  public static String formatIsoDateTime(Date argDate) {
    return DateFormatUtils.format(argDate, "yyyy-MM-dd'T'HH:mm:ss");
  }

  /** @return a date before any real one */
  public static Date getFarPastDate() {
    return new Date(0);
  }
}
