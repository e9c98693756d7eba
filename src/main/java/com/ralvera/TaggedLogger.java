/*
 * Logs to android.util.Log under a fixed tag, formatting arguments with String.format. error
 * always calls Log.e, while debug writes only when one of its conditions holds.
 */
package com.ralvera;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class TaggedLogger
{
  private static boolean forceLog = false;
  private final boolean tagValid;
  private boolean debugEnabled;
  private String prefix;
  protected final String tag;
  private boolean suppressed;
  
  public TaggedLogger(String tag)
  {
    this(tag, forceLog);
  }
  
  private TaggedLogger(String tag, boolean debugEnabled)
  {
    Checks.checkNotEmpty(tag, "The log tag cannot be null or empty.");
    this.tag = tag;
    // Log.isLoggable rejects tags over 23 characters on older platforms, so debug consults it only
    // for shorter tags; a 30-character tag logs debug output only when debugEnabled or forceLog is
    // set.
    this.tagValid = (tag.length() <= 23);
    this.debugEnabled = debugEnabled;
    this.suppressed = false;
  }
  
  private String formatMessage(String message, Object... args)
  {
    // Formatting is skipped without arguments, so a message holding a '%' and no args is logged as
    // written; Locale.ROOT keeps number formatting the same on every device.
    if (args.length != 0) {
      message = String.format(Locale.ROOT, message, args);
    }
    if (!TextUtils.isEmpty(this.prefix)) {
      message = this.prefix + message;
    }
    return message;
  }
  
  public final void debug(String message, Object... args)
  {
    if (((this.debugEnabled) || ((this.tagValid) && (Log.isLoggable(this.tag, 3)))) || (forceLog)) {
      Log.d(this.tag, formatMessage(message, args));
    }
  }
  
  public final void error(String message, Object... args)
  {
    Log.e(this.tag, formatMessage(message, args));
  }
}
