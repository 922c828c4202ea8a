package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLPSUpdate;

/**
 * ECLPSevent events.
 */
public class ECLPSEvent extends ECLEvent {

	/**
	 * Flag values are distinct bits, so a combined mask can be tested with bitwise AND.
	 */
	public static final int USER_EVENTS = 1;
	public static final int HOST_EVENTS = 2;
	/**
	 * Evaluates to 3, meaning both user and host events.
	 */
	public static final int ALL_EVENTS = USER_EVENTS | HOST_EVENTS;

	/**
	 * Constructor
	 *
	 * @param thisObject   the object throwing the event.
	 */
	public ECLPSEvent(Object thisObject) {
		super(thisObject);
		// Only a PS source fills in the size, end row, end column and cursor; any other source
		// keeps the default value of 1 for each.
		if ( thisObject instanceof com.ibm.eNetwork.ECL.ECLPS) {
			com.ibm.eNetwork.ECL.ECLPS PS = (com.ibm.eNetwork.ECL.ECLPS) thisObject;
			// The end position is the PS size, so this event spans the whole screen, matching the
			// default full-update flag.
			this.end = PS.GetSize();
			this.endRow = PS.GetRows();
			this.endCol = PS.GetCols();
			this.newCursorPos = PS.GetCursorPos();
		} else 	if ( thisObject instanceof haus.nightmare.lib3270j.ecl.ECLPS) {
			haus.nightmare.lib3270j.ecl.ECLPS ps = (haus.nightmare.lib3270j.ecl.ECLPS) thisObject;
			this.end = ps.GetSize();
			this.endRow = ps.GetRows();
			this.endCol = ps.GetCols();
			this.newCursorPos = ps.GetCursorPos();
		} 
	}
	
	/**
	 * Constructor
	 *
	 * @param thisObject   the object throwing the event.
	 * @param type the type of event
	 */
	public ECLPSEvent(Object thisObject, int type) {
		// The type is set after the PS values are copied; a type of 0 remains when this
		// constructor is not used.
		this(thisObject);
		this.type = type;
	}

	/**
	 * ECLPSEvent constructor, mapping a <code>haus.nightmare.lib3270j.ecl.ECLPSEvent</code>
	 * to this legacy class.
	 * <p>
	 * The source of the delegate event becomes the source of this event.
	 *
	 * @param evt       the delegate <code>haus.nightmare.lib3270j.ecl.ECLPSEvent</code>
	 */
	public ECLPSEvent(haus.nightmare.lib3270j.ecl.ECLPSEvent evt) {
		// A null delegate leaves the source null and every field at its default.
		super((evt != null ? evt.getSource() : null));
		delegate = evt;
		if ( delegate != null) {
			type = delegate.getType();
			start = delegate.getStart();
			end = delegate.getEnd();
			startRow = delegate.getStartRow();
			startCol = delegate.getStartCol();
			endRow = delegate.getEndRow();
			endCol = delegate.getEndCol();
			// The delegate counts cursor addresses from 0, and this class counts from 1, e.g.
			// address 0 becomes position 1.
			oldCursorPos = delegate.getOldCursorAddress() + 1; // delegate addresses are shifted by one
			newCursorPos = delegate.getNewCursorAddress() + 1; // delegate addresses are shifted by one
			fullUpdate = delegate.isFullUpdate();
			cursorVisible = delegate.isCursorVisible();
			ringCounter = delegate.getRingCounter();
			// The update wrapper is built only when the delegate has one, so GetPSUpdate may
			// return null.
			if ( delegate.getPSUpdate() != null) {
				psUpdate = new ECLPSUpdate( delegate.getPSUpdate());
			}
		}
	}

	/**
	 * Returns the type of this PS event.
	 *
	 * @return the event type.
	 */
	public int GetType() {
		return type;
	}
	
	/**
	 * Returns the type of this PS event.
	 *
	 * @return the event type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Get the PS that has thrown the event.
	 * <p>
	 * If the source is a <code>haus.nightmare.lib3270j.ecl.ECLPS</code>, it is
	 * wrapped in a new legacy <code>ECLPS</code>.
	 * <p>
	 * @return the PS object, or <code>null</code> if the source is no PS.
	 */
	public ECLPS GetPS() {
		// A legacy PS is returned as it is; a lib3270j PS gets a new wrapper on every call, so
		// results of separate calls are not the same object.
		Object source = GetSource();
		if ( source instanceof ECLPS) {
			return (ECLPS)source;
		} else if ( source instanceof haus.nightmare.lib3270j.ecl.ECLPS) {
			return new ECLPS( (haus.nightmare.lib3270j.ecl.ECLPS)source);
		} else
			return null;
	}
	
	/**
	 * Set the position where the changes start.
	 *
	 * @param position the position where changes start.
	 */
	public void SetStart(int position) {
		// No range check is made on the position.
		start = position;
	}

	/**
	 * Get the position where the changes start.
	 *
	 * @return the position where changes start.
	 */
	public int GetStart() {
		return start;
	}

	/**
	 * Get the position where the changes start.
	 *
	 * @return the position where changes start.
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Get the row where the changes start.
	 *
	 * @return the row where changes start.
	 */
	public int GetStartRow() {
		return startRow;
	}

	/**
	 * Get the row where the changes start.
	 *
	 * @return the row where changes start.
	 */
	public int getStartRow() {
		return startRow;
	}

	/**
	 * Get the column where the changes start.
	 *
	 * @return the column where changes start.
	 */
	public int GetStartCol() {
		return startCol;
	}

	/**
	 * Get the column where the changes start.
	 *
	 * @return the column where changes start.
	 */
	public int getStartCol() {
		return startCol;
	}

	/**
	 * Set the position where the changes end.
	 *
	 * @param end the position where changes end.
	 */
	public void SetEnd(int end) {
		this.end = end;
	}
	
	/**
	 * Get the position where the changes end.
	 *
	 * @return the position where changes end.
	 */
	public int GetEnd() {
		return end;
	}

	
	/**
	 * Get the position where the changes end.
	 *
	 * @return the position where changes end.
	 */
	public int getEnd() {
		return end;
	}
	
	/**
	 * Get the row where the changes end.
	 *
	 * @return the row where changes end.
	 */
	public int GetEndRow() {
		return endRow;
	}

		/**
	 * Retrieve the row where the changes end.
	 *
	 * @return the row where changes end.
	 */
	public int getEndRow() {
		return endRow;
	}

	/**
	 * Get the column where the changes end.
	 *
	 * @return the column where changes end.
	 */
	public int GetEndCol() {
		return endCol;
	}

	/**
	 * Get the column where the changes end.
	 *
	 * @return the column where changes end.
	 */
	public int getEndCol() {
		return endCol;
	}

	/**
	 * Get the previous position of the cursor.
	 *
	 * @return the previous position of the cursor.
	 */
	public int GetOldCursorPos() {
		return oldCursorPos;
	}

	/**
	 * Get the previous position of the cursor.
	 *
	 * @return the previous position of the cursor.
	 */
	public int getOldCursorPos() {
		return oldCursorPos;
	}

	/**
	 * Get the new position of the cursor.
	 *
	 * @return the new position of the cursor.
	 */
	public int GetNewCursorPos() {
		return newCursorPos;
	}

	/**
	 * Get the new position of the cursor.
	 *
	 * @return the new position of the cursor.
	 */
	public int getNewCursorPos() {
		return newCursorPos;
	}

	/**
	 * Returns whether the event comprised a full update of the PS.
	 *
	 * @return <code>true</code> if the entire PS was updated, else it returns
	 * <code>false</code>.
	 */
	public boolean IsFullUpdate() {
		return fullUpdate;
	}

	/**
	 * Returns whether the event comprised a full update of the PS.
	 *
	 * @return <code>true</code> if the entire PS was updated, else it returns
	 * <code>false</code>.
	 */
	public boolean isFullUpdate() {
		return fullUpdate;
	}

	/**
	 * Returns whether the cursor is currently visible.
	 *
	 * @return <code>true</code> if the cursor is visible, else it returns
	 * <code>false</code>.
	 */
	public boolean IsCursorVisible() {
		return cursorVisible;
	}

	/**
	 * Returns whether the cursor is currently visible.
	 *
	 * @return <code>true</code> if the cursor is visible, else it returns
	 * <code>false</code>.
	 */
	public boolean isCursorVisible() {
		return cursorVisible;
	}

	/**
	 * Returns the current value of the ring indicator.
	 *
	 * @return the ring indicator's current value.
	 */
	public int GetRingCounter() {
		return ringCounter;
	}

	/**
	 * Returns the current value of the ring indicator.
	 *
	 * @return the ring indicator's current value.
	 */
	public int getRingCounter() {
		return ringCounter;
	}

	/**
	 * Returns the updates to the PS.
	 *
	 * @return the PS updates, or <code>null</code> if there are none.
	 */
	public ECLPSUpdate GetPSUpdate() {
		return psUpdate;
	}

	/**
	 * Returns the updates to the PS.
	 *
	 * @return the PS updates, or <code>null</code> if there are none.
	 */
	public ECLPSUpdate getPSUpdate() {
		return psUpdate;
	}

	
	/**
	 * Null unless this event was built from a lib3270j event.
	 */
	public haus.nightmare.lib3270j.ecl.ECLPSEvent getDelegate() {
		return delegate;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// V A R I B L E   M E M B E R S
	////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Type of event.
	 */
	private int type = 0;

	/**
	 * Position where changes start.
	 */
	private int start = 1;

	/**
	 * Position where changes end.
	 */
	private int end = 1;

	/**
	 * Row where changes start.
	 */
	private int startRow = 1;

	/**
	 * Column where changes start.
	 */
	private int startCol = 1;

	/**
	 * Row where changes end.
	 */
	private int endRow = 1;

	/**
	 * Column where changes end.
	 */
	private int endCol = 1;

	/**
	 * Previous cursor position.
	 */
	private int oldCursorPos = 1;

	/**
	 * New cursor position.
	 */
	private int newCursorPos = 1;

	/**
	 * <code>true</code> if the entire PS was updated.
	 */
	private boolean fullUpdate = true;

	/**
	 * <code>true</code> if the cursor is currently visible.
	 */
	private boolean cursorVisible = true;

	/**
	 * Current value of the ring indicator.
	 */
	private int ringCounter = 0;

	/**
	 * Updates to the PS.
	 */
	private ECLPSUpdate psUpdate = null;
	
	
	/**
	 * Delegate event
	 */
	private haus.nightmare.lib3270j.ecl.ECLPSEvent delegate = null;
}
