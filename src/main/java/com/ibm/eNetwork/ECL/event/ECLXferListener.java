package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLXfer;

/**
 * This is the event listener class for the transfer method.
 * <p>
 * Only {@link #XferNotifyEvent} has to be implemented; the other
 * notifications do nothing by default.
 */
public interface ECLXferListener {
	/**
	 * Notify this event listener.
	 *
	 * @param e   the transfer event.
	 */
	public void XferNotifyEvent(ECLXferEvent e);

	/**
	 * Notify this event listener that the file transfer has stopped.
	 *
	 * @param   thisXfer   the <code>ECLXfer</code> object issuing the event.
	 * @param   rc         return code
	 */
	public default  void XferNotifyStop(ECLXfer thisXfer, int rc) {
	}

	/**
	 * Notify this <code>ECLXferListener</code> interface that an error has occurred.
	 * <p>
	 * @param     thisXfer the <code>ECLXfer</code> object issuing the error.
	 * @param     error    object containing the error code and a String describing
	 *                     the error.
	 */
	public default  void XferNotifyError(ECLXfer thisXfer, ECLErr error) {
	}
}
