/*
 * Wraps one shared MessageBundle for localized text; load must run before any lookup or
 * formatting, since those read the bundle it sets. The two helpers split a count into two parts
 * and pass them as the parameters of a named format message.
 */
package unnamed;

import java.io.IOException;

/**
 * Provides localized string lookup.
 */
public final class Messages
{
  /** Lookup table for UI labels */
  private static MessageBundle bundle;

  private Messages()
  {
  }

  public static final synchronized void load(String language)
  throws IOException
  {
    bundle = MessageBundle.load("/messages.properties", language);
  }

  public static final synchronized String getMessage(String key)
  /* Retrieves the message identified by key */
  {
    return bundle.get(key);
  }

  public static final synchronized String formatMessage(String key, Object[] params)
  {
    return bundle.format(key, params);
  }

  public static final String formatTime(int seconds)
  {
    String mins = "" + (seconds / 60);
    // Prefixing "0" and keeping the last two characters pads seconds to two digits: 5 gives "05",
    // 15 gives "015" then "15", so 65 seconds formats with "1" and "05".
    String secs = "0" + (seconds % 60);
    secs = secs.substring(secs.length() - 2);
    return formatMessage("TIME_FORMAT", new String[] {mins, secs} );
  }

  public static final String formatPrice(int cents)
  {
    String dollars = "" + (cents / 100);
    // Same padding as formatTime: 1205 cents gives "12" and "05", 7 cents gives "0" and "07".
    String centsStr = "0" + (cents % 100);
    centsStr = centsStr.substring(centsStr.length() - 2);
    return formatMessage("PRICE_FORMAT", new String[] {dollars, centsStr} );
  }
}
