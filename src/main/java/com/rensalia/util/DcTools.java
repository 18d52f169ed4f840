/*
 * Converts between date strings and epoch milliseconds with SimpleDateFormat. Parsing gives 0
 * instead of throwing when a string can't be read, and formatting defaults to a weekday-and-date
 * pattern in the es-ES locale.
 */
package com.rensalia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DcTools {
  public static long stringToDate(String strDate) {
    return stringToDate(strDate, null);
  }

  public static long stringToDate(String strDate, String format) {
    long millis = 0;
    try {
      SimpleDateFormat sdf = null;
      // With no format, the separator picks the pattern: a '-' selects dd-MM-yyyy, otherwise a '/'
      // selects dd/MM/yyyy, and a string with neither returns 0 unparsed.
      if (format == null) {
        // now we try with default format 
        if ( strDate.indexOf("-") >= 0) {
          sdf = new SimpleDateFormat("dd-MM-yyyy");
        } else if ( strDate.indexOf("/") >= 0) {
          sdf = new SimpleDateFormat("dd/MM/yyyy");
        } else {
          return millis;
        }
      } else {
        sdf = new SimpleDateFormat(format, new Locale("es", "ES"));
      }
      Date date;
      try {
        date = sdf.parse(strDate);
      } catch (ParseException pe) {
        return millis;
      }
      millis = date.getTime();
    } catch (Exception e) {}
    return millis;
  }

  public static String dateToString(long date) {
    return dateToString(date, "E, dd/MM/yyyy");
  }

  public static String dateToString(long date, String format) {
    SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale("es", "ES"));
    return sdf.format(new Date(date));
  }
}
