package com.ibm.eNetwork.ECL.event;

/**
 * ECLEvent is the base event class for connection events.
 * <p>
 * Every event carries the event originator, the object which has fired
 * the event.
 */
public class ECLEvent {

	/**
	 * Creates an <code>ECLEvent</code> with an event originator.
	 * <p>
	 * A <code>ECLEvent</code> object is passed on to all listeners
	 * which have registered for the corresponding event.
	 * <p>
	 * @param thisObject   the object issuing the event (e.g. <code>ECLPS</code>).
	 */
	public ECLEvent(Object thisObject) {
		// The originator is fixed at construction and may be null; no check is made, so listeners
		// must be ready for a null source.
		originator = thisObject;
	}
	
	/**
	 * Returns the object which has fired an event.
	 *
	 * @return  the object throwing the event.
	 */
	public Object GetSource() {
		// Capitalized and lower-case accessors return the same field, so both naming styles stay
		// usable.
		return originator;
	}
	
	/**
	 * Returns the object which has fired an event.
	 * <p>
	 * @return  the object throwing the event.
	 */
	public Object getSource() {
		return originator;
	}

	/**
	 * Returns a formated string representation of this event object.
	 * <p>
	 * @return the string representation of this event object.
	 */
	@Override
	public String toString() {
		// A null originator prints as the text "null" rather than throwing.
		return (super.toString() + ":  " + (originator != null ? originator.toString() : "null")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// V A R I B L E   M E M B E R S
	////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Object causing the event.
	 */
	private final Object originator;
}
