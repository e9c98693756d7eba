/*
 * Builds SLF4J loggers, looked up by class or by name. Each is wrapped together with a
 * caller-chosen marker in a LoggerWithDefaultMarker.
 */
package com.ralvera;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.LoggerWithDefaultMarker;
import org.slf4j.Marker;

public final class Loggers
{
  public static Logger getLogger (final @Nonnull Class<?> clazz, final @Nonnull Marker marker)
  {
    return withDefaultMarker(LoggerFactory.getLogger(clazz), marker);
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public static Logger getLogger (final @Nonnull String name, final @Nonnull Marker marker)
  {
    return withDefaultMarker(LoggerFactory.getLogger(name), marker);
  }
  //------------------------------------------------------------------------------------------------------------------

  private static Logger withDefaultMarker(final Logger logger, final Marker defaultMarker)
  {
    // Each call creates a new wrapper, so two lookups with the same name give distinct Logger
    // objects around the logger LoggerFactory returns.
    return new LoggerWithDefaultMarker(logger, defaultMarker);
  }
  //------------------------------------------------------------------------------------------------------------------
}
