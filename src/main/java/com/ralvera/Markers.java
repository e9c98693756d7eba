/*
 * Shared SLF4J markers for tagging log output by area, plus a helper that groups several markers
 * through MarkersSet.
 */
package com.ralvera;

import com.ralvera.utils.logging.MarkersSet;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class Markers
{
  /**
   * MarkerFactory hands back one marker per name, so a marker fetched elsewhere as "CONNECTIVITY"
   * is the same object as this field.
   */
  public static final Marker connectivity = MarkerFactory.getMarker("CONNECTIVITY");
  public static final Marker threading = MarkerFactory.getMarker("THREADING");
  public static final Marker observable = MarkerFactory.getMarker("OBSERVABLE");
  public static final Marker http = MarkerFactory.getMarker("HTTP");
  public static final Marker xmpp = MarkerFactory.getMarker("XMPP");
  public static final Marker fatal = MarkerFactory.getMarker("FATAL");
  public static final Marker fsm = MarkerFactory.getMarker("FSM");
  public static final Marker ui = MarkerFactory.getMarker("UI");
  public static final Marker player = MarkerFactory.getMarker("PLAYER");
  public static final Marker music = MarkerFactory.getMarker("MUSIC");
  //------------------------------------------------------------------------------------------------------------------

  public static Marker combine(final Marker topMarker, final Marker... markers)
  {
    // topMarker is passed apart from the varargs, so at least one marker is always supplied; an
    // empty varargs array is allowed.
    return MarkersSet.of(topMarker, markers);
  }
}
