package com.ralvera;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Logger bound to one tag; debug output can be forced on or checked per tag.
 */
public final class TaggedLogger
{
  private static boolean forceLog = false;
  private final boolean tagValid;
  private boolean debugEnabled;
  private String prefix;
  protected final String tag;
  private boolean suppressed;
  
  public TaggedLogger(String paramString)
  {
    this(paramString, forceLog);
  }
  
  private TaggedLogger(String paramString, boolean paramBoolean)
  {
    Checks.checkNotEmpty(paramString, "The log tag cannot be null or empty.");
    this.tag = paramString;
    // Log.isLoggable only accepts tags of at most 23 characters, so longer tags skip that check.
    this.tagValid = (paramString.length() <= 23);
    this.debugEnabled = paramBoolean;
    this.suppressed = false;
  }
  
  private String formatMessage(String paramString, Object... paramVarArgs)
  {
    if (paramVarArgs.length != 0) {
      // Formatting runs only when arguments are given, so a message with a literal '%' and no
      // arguments is not parsed as a format string.
      paramString = String.format(Locale.ROOT, paramString, paramVarArgs);
    }
    if (!TextUtils.isEmpty(this.prefix)) {
      paramString = this.prefix + paramString;
    }
    return paramString;
  }
  
  public final void debug(String paramString, Object... paramVarArgs)
  {
    // Debug is printed if it is enabled on this instance, if it is forced for every instance, or
    // if the system allows DEBUG (level 3) for this tag.
    if (((this.debugEnabled) || ((this.tagValid) && (Log.isLoggable(this.tag, 3)))) || (forceLog)) {
      Log.d(this.tag, formatMessage(paramString, paramVarArgs));
    }
  }
  
  public final void error(String paramString, Object... paramVarArgs)
  {
    Log.e(this.tag, formatMessage(paramString, paramVarArgs));
  }
}
