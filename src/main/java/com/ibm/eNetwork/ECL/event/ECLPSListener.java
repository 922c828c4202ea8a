package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;

/**
 * This is the event listener class for the {@link ECLPS} interface.
 * <p>
 * Only {@link #PSNotifyEvent} has to be implemented; the other
 * notifications do nothing by default.
 */
public  interface ECLPSListener {

	/**
	 * The {@link ECLPSListener#PSNotifyEvent} method is fired by an {@link ECLPS} instance
	 * on changes of the presentation space.
	 * <p>
	 * @param e the event containing the update information.
	 */
	 public void PSNotifyEvent(ECLPSEvent e);
	
	/**
	 * Notify this event listener that a macro, that is running in a particular
	 * <code>ECLPS</code> has stopped.
	 * <p>
	 * @param   thisps   the <code>ECLPS</code> object issuing the event.
	 * @param   rc         return code
	 */
	 public default void PSNotifyStop(ECLPS thisps, int rc) {
	}

	 
	/**
	 * Notify this <code>ECLPSListener</code> interface that an error has occurred.
	 * <p>
	 * @param     ps     the <code>ECLPS</code> object issuing the event.
	 * @param     error  object associated with the error condition.
	 */
	 public default void PSNotifyError(ECLPS ps, ECLErr error) {
	}
}
