package com.ibm.eNetwork.ECL;

import haus.nightmare.lib3270j.ecl.ECLOIAListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backward compatible wrapper for ECL operator information area access.
 */
public class ECLOIA implements ECLConstants {
  private final haus.nightmare.lib3270j.ecl.ECLOIA delegate;
  private final List<ECLOIANotify> oiaNotifies = new CopyOnWriteArrayList<>();

  /**
   * Create OIA wrapper.
   *
   * @param delegate core OIA delegate
   */
  public ECLOIA(haus.nightmare.lib3270j.ecl.ECLOIA delegate) {
    this.delegate = delegate;
    if (delegate != null) {
      // Only one bridging listener is registered on the core OIA, for the life of this wrapper; it
      // is never removed.
      delegate.RegisterOIAEvent(new ECLOIAListener() {
        @Override
        public void OIANotifyEvent(haus.nightmare.lib3270j.ecl.ECLOIAEvent event) {
          // One compatibility event is built per core event and shared by all callbacks.
          ECLOIAEvent compatEvent = new ECLOIAEvent(event);
          for (ECLOIANotify notify : oiaNotifies) {
            try {
              notify.OIANotifyEvent(compatEvent);
            } catch (Exception ignore) {
              // Do not allow legacy listeners to block core event dispatch.
            }
          }
        }
      });
    }
  }

  /**
   * Register OIA notification callback.
   *
   * @param oiaNotify callback
   */
  public void RegisterOIAEvent(ECLOIANotify oiaNotify) {
    if (oiaNotify == null) {
      return;
    }
    // Duplicate registrations are ignored, so each callback is notified once per event.
    if (!oiaNotifies.contains(oiaNotify)) {
      oiaNotifies.add(oiaNotify);
    }
  }

  /**
   * Register OIA notification callback (legacy API).
   *
   * @param oiaNotify callback
   */
  public void registerOIAEvent(ECLOIANotify oiaNotify) {
    RegisterOIAEvent(oiaNotify);
  }

  /**
   * Register OIA notification listener.
   *
   * @param oiaListener listener
   */
  public void RegisterOIAEvent(ECLOIAListener oiaListener) {
    // Core listeners go straight to the delegate and do not use the legacy callback list or its
    // exception guard.
    if (delegate != null) {
      delegate.RegisterOIAEvent(oiaListener);
    }
  }

  /**
   * Unregister OIA notification callback.
   *
   * @param oiaNotify callback
   */
  public void UnregisterOIAEvent(ECLOIANotify oiaNotify) {
    if (oiaNotify != null) {
      oiaNotifies.remove(oiaNotify);
    }
  }

  /**
   * Unregister OIA notification callback (legacy API).
   *
   * @param oiaNotify callback
   */
  public void unregisterOIAEvent(ECLOIANotify oiaNotify) {
    UnregisterOIAEvent(oiaNotify);
  }

  /**
   * Unregister OIA notification listener.
   *
   * @param oiaListener listener
   */
  public void UnregisterOIAEvent(ECLOIAListener oiaListener) {
    if (delegate != null) {
      // Only removes a core listener; legacy callbacks must be removed with the other overload.
      delegate.UnregisterOIAEvent(oiaListener);
    }
  }

  /**
   * Return whether client is in alphanumeric mode.
   *
   * @return true when alphanumeric
   */
  public boolean IsAlphanumeric() {
    // Every state query returns false or 0 when there is no delegate.
    return delegate != null && delegate.IsAlphanumeric();
  }

  /**
   * Return whether client is in alphanumeric mode (legacy API).
   *
   * @return true when alphanumeric
   */
  public boolean isAlphanumeric() {
    return IsAlphanumeric();
  }

  /**
   * Return whether numeric mode is active.
   *
   * @return true when numeric
   */
  public boolean IsNumeric() {
    return delegate != null && delegate.IsNumeric();
  }

  /**
   * Return whether numeric mode is active (legacy API).
   *
   * @return true when numeric
   */
  public boolean isNumeric() {
    return IsNumeric();
  }

  /**
   * Return whether DBCS mode is active.
   *
   * @return true when DBCS mode is active
   */
  public boolean IsDBCS() {
    return delegate != null && delegate.IsDBCS();
  }

  /**
   * Return whether DBCS mode is active (legacy API).
   *
   * @return true when DBCS mode is active
   */
  public boolean isDBCS() {
    return IsDBCS();
  }

  /**
   * Return whether terminal is in insert mode.
   *
   * @return true when insert mode
   */
  public boolean IsInsertMode() {
    return delegate != null && delegate.IsInsertMode();
  }

  /**
   * Return whether terminal is in insert mode (legacy API).
   *
   * @return true when insert mode
   */
  public boolean isInsertMode() {
    return IsInsertMode();
  }

  /**
   * Return whether communications error exists.
   *
   * @return true when communications error exists
   */
  public boolean IsCommError() {
    return delegate != null && delegate.IsCommError();
  }

  /**
   * Return whether communications error exists (legacy API).
   *
   * @return true when communications error exists
   */
  public boolean isCommError() {
    return IsCommError();
  }

  /**
   * Return whether key board is locked.
   *
   * @return true when locked
   */
  public boolean IsKeyLocked() {
    return delegate != null && delegate.isKeyLocked();
  }

  /**
   * Return whether key board is locked (legacy API).
   *
   * @return true when locked
   */
  public boolean isKeyLocked() {
    return IsKeyLocked();
  }

  /**
   * Return whether message is waiting.
   *
   * @return true when message is waiting
   */
  public boolean IsMessageWaiting() {
    return delegate != null && delegate.IsMessageWaiting();
  }

  /**
   * Return whether message is waiting (legacy API).
   *
   * @return true when message is waiting
   */
  public boolean isMessageWaiting() {
    return IsMessageWaiting();
  }

  /**
   * Return input-inhibited indicator.
   *
   * @return input-inhibited value
   */
  public int GetInputInhibited() {
    return delegate != null ? delegate.getInputInhibited() : 0;
  }

  /**
   * Return input-inhibited indicator (legacy API).
   *
   * @return input-inhibited value
   */
  public int getInputInhibited() {
    return GetInputInhibited();
  }

  /**
   * Return alphanumeric type.
   *
   * @return alphanumeric type
   */
  public int GetAlphanumericType() {
    return delegate != null ? delegate.getAlphanumericType() : 0;
  }

  /**
   * Return alphanumeric type (legacy API).
   *
   * @return alphanumeric type
   */
  public int getAlphanumericType() {
    return GetAlphanumericType();
  }

  /**
   * Wait for input to become available.
   *
   * @param timeoutValue timeout in milliseconds
   * @return true when the state is reached
   */
  public boolean WaitForInput(long timeoutValue) {
    // With no delegate every wait returns false at once instead of waiting.
    return delegate != null && delegate.WaitForInput(timeoutValue);
  }

  /**
   * Wait for host system-available indicator.
   *
   * @param timeoutValue timeout in milliseconds
   * @return true when the state is reached
   */
  public boolean WaitForSystemAvailable(long timeoutValue) {
    return delegate != null && delegate.WaitForSystemAvailable(timeoutValue);
  }

  /**
   * Wait for host application-available indicator.
   *
   * @param timeoutValue timeout in milliseconds
   * @return true when the state is reached
   */
  public boolean WaitForAppAvailable(long timeoutValue) {
    return delegate != null && delegate.WaitForAppAvailable(timeoutValue);
  }

  /**
   * Wait for screen transition.
   *
   * @param timeoutValue timeout in milliseconds
   * @return true when the transition is seen
   */
  public boolean WaitForTransition(long timeoutValue) {
    return delegate != null && delegate.WaitForTransition(timeoutValue);
  }

  /**
   * Expose wrapped core OIA for advanced interop.
   *
   * @return wrapped core OIA delegate
   */
  public haus.nightmare.lib3270j.ecl.ECLOIA getDelegate() {
    return delegate;
  }
}
