package com.ibm.eNetwork.ECL;

import haus.nightmare.lib3270j.ecl.ECLCommListener;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backward compatible wrapper for host communication connection lifecycle.
 */
public class ECLConnection extends haus.nightmare.lib3270j.ecl.ECLConnection implements ECLConstants {
  /**
   * Copy-on-write lets callbacks register or unregister during dispatch without disturbing the
   * loop in progress.
   */
  private final List<ECLCommNotify> commNotifies = new CopyOnWriteArrayList<>();

  /**
   * Create new empty connection wrapper.
   */
  public ECLConnection() {
    super();
    setupListener();
  }

  /**
   * Create connection wrapper from properties.
   *
   * @param properties connection properties
   */
  public ECLConnection(Properties properties) {
    super(properties);
    setupListener();
  }

  /**
   * Create connection wrapper for host/port.
   *
   * @param host host name
   * @param port host port
   */
  public ECLConnection(String host, int port) {
    super(host, port);
    setupListener();
  }

  /**
   * Create connection wrapper from core session.
   *
   * @param session core session
   */
  public ECLConnection(haus.nightmare.lib3270j.ecl.ECLSession session) {
    super(session);
    setupListener();
  }

  /**
   * Create connection wrapper from core connection.
   *
   * @param connection core connection
   */
  public ECLConnection(haus.nightmare.lib3270j.ecl.ECLConnection connection) {
    // A null core connection gives a wrapper built on a null session; only the session is carried
    // over, not the connection object itself.
    super(connection != null ? connection.getSession() : null);
    setupListener();
  }

  /**
   * Register listener bridging core communication events to legacy callbacks.
   */
  private void setupListener() {
    // Every constructor calls this, so each wrapper forwards core events to its own callback list
    // from creation onward.
    RegisterCommEvent(new ECLCommListener() {
      @Override
      public void CommNotifyEvent(haus.nightmare.lib3270j.ecl.ECLCommEvent event) {
        // A null event is reported to legacy callbacks as disconnected.
        boolean connected = event != null && event.isConnected();
        for (ECLCommNotify notify : commNotifies) {
          try {
            // Callbacks receive this wrapper, not the core connection that raised the event.
            notify.NotifyEvent(ECLConnection.this, connected);
          } catch (Exception ignore) {
            // Legacy listener exceptions should not stop remaining listeners.
          }
        }
      }
    });
  }

  /**
   * Register legacy communication callback.
   *
   * @param commNotify callback
   */
  public void RegisterCommEvent(ECLCommNotify commNotify) {
    if (commNotify == null) {
      return;
    }
    // Duplicate registrations are ignored, so each callback is notified at most once per event.
    if (!commNotifies.contains(commNotify)) {
      commNotifies.add(commNotify);
    }
  }

  /**
   * Register legacy communication callback.
   *
   * @param commNotify callback
   */
  public void registerCommEvent(ECLCommNotify commNotify) {
    RegisterCommEvent(commNotify);
  }

  /**
   * Remove legacy communication callback.
   *
   * @param commNotify callback
   */
  public void UnregisterCommEvent(ECLCommNotify commNotify) {
    if (commNotify != null) {
      commNotifies.remove(commNotify);
    }
  }

  /**
   * Remove legacy communication callback.
   *
   * @param commNotify callback
   */
  public void unregisterCommEvent(ECLCommNotify commNotify) {
    UnregisterCommEvent(commNotify);
  }

  /**
   * Start host communication using inherited behavior.
   *
   * @throws IOException when start fails
   */
  @Override
  public void StartCommunication() throws IOException {
    super.StartCommunication();
  }

  /**
   * Stop host communication using inherited behavior.
   */
  @Override
  public void StopCommunication() {
    super.StopCommunication();
  }
}
