/*
 * Formats a wrapped java.sql.Timestamp as yyyy-MM-dd'T'HH:mm:ss in UTC through one shared format,
 * with no fractional seconds and no zone suffix.
 */
package dtv.util;

import java.sql.Timestamp;
import java.text.Format;
import java.util.TimeZone;

public class TimeStampForUTC {
  private static final Format UTC_ISO_DATE_FORMAT = ThreadSafeFormat.getDateInstance("yyyy-MM-dd'T'HH:mm:ss",
      TimeZone.getTimeZone("UTC"));

  private final Timestamp timeStamp_;

  public TimeStampForUTC(Timestamp argTimeStamp)
  {
    this.timeStamp_ = argTimeStamp;
  }

  public String getDateStringValue() {
    return UTC_ISO_DATE_FORMAT.format(this.timeStamp_);
  }
}
