package ice.net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing for HTTP headers and cookies.
 */
class Util {

  /**
   * The date forms a server may send: RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT"), RFC 850
   * ("Sunday, 06-Nov-94 08:49:37 GMT") together with the cookie form ("Sun, 06-Nov-1994 08:49:37
   * GMT"), and asctime ("Sun Nov  6 08:49:37 1994", always GMT).
   */
  private static final String[] DATE_FORMS = {
    "EEE, dd MMM yyyy HH:mm:ss zzz",
    "EEE, dd-MMM-yy HH:mm:ss zzz",
    "EEE MMM d HH:mm:ss yyyy"
  };

  /**
   * Returns the date given in one of the forms above, or null for null or any other text.
   */
  static Date parseDate(String s) {
    if (s == null) return null;
    s = s.trim();
    for (int i = 0; i < DATE_FORMS.length; i++) {
      SimpleDateFormat f = new SimpleDateFormat(DATE_FORMS[i], Locale.US);
      // The asctime form carries no zone of its own, so it is read as GMT.
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Strict, so day 32, for example, fails instead of rolling into the next month.
      f.setLenient(false);
      try {
        // Text after a matching date is ignored; only a failed parse moves on to the next form.
        return f.parse(s);
      } catch (ParseException e) {
      }
    }
    return null;
  }
}
