package com.ibm.eNetwork.ECL;

/**
 * Backward compatible callback contract for host communication events.
 */
public interface ECLCommNotify {
  /**
   * Receive connect/disconnect event.
   *
   * @param connection source connection
   * @param connected true when now connected
   */
  void NotifyEvent(ECLConnection connection, boolean connected);

  /**
   * Receive stop notification.
   *
   * @param connection source connection
   * @param reason stop reason code
   */
  default void NotifyStop(ECLConnection connection, int reason) {
    // No-op by default.
  }

  /**
   * Receive error notification.
   *
   * @param connection source connection
   * @param error error details
   */
  default void NotifyError(ECLConnection connection, ECLErr error) {
    // No-op by default.
  }
}
