package com.ibm.eNetwork.ECL;

import com.ibm.eNetwork.ECL.event.ECLEvent;

/**
 * Backward compatible wrapper for host communication events.
 */
public class ECLCommEvent extends ECLEvent {
  private final boolean status;
  private final int eventType;

  /**
   * Create communication event.
   *
   * @param source source object
   * @param connected connected flag
   */
  public ECLCommEvent(Object source, boolean connected) {
    super(source);
    status = connected;
    // The two-argument form maps connected to type 1 and disconnected to type 2; the explicit-type
    // constructor sets no such link.
    eventType = connected ? 1 : 2;
  }

  /**
   * Create communication event with explicit type.
   *
   * @param source source object
   * @param eventType event type
   * @param connected connected flag
   */
  public ECLCommEvent(Object source, int eventType, boolean connected) {
    super(source);
    this.eventType = eventType;
    status = connected;
  }

  /**
   * Return whether event indicates connected state.
   *
   * @return true when connected
   */
  public boolean connected() {
    return status;
  }

  /**
   * Return whether event indicates connected state.
   *
   * @return true when connected
   */
  public boolean isConnected() {
    return status;
  }

  /**
   * Return event type.
   *
   * @return event type
   */
  public int getEventType() {
    return eventType;
  }

  /**
   * Return connection object for source if available.
   *
   * @return connection or null
   */
  public ECLConnection GetConnection() {
    Object source = GetSource();
    if (source instanceof ECLConnection) {
      return (ECLConnection) source;
    }
    // A bare core connection is wrapped in a new compatibility object on each call, so two calls
    // never return the same instance.
    if (source instanceof haus.nightmare.lib3270j.ecl.ECLConnection) {
      return new ECLConnection((haus.nightmare.lib3270j.ecl.ECLConnection) source);
    }
    // Any other source, including null, yields null.
    return null;
  }
}
