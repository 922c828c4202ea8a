package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for the cursor.
 */
public class ECLSDCursor extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDCursor {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create a cursor object.
	 */
	public ECLSDCursor() {
	}

	/**
	 * Create a cursor object.
	 * @param x x position
	 * @param y y position
	 */
	public ECLSDCursor(int x, int y) {
		// The order is x then y, as the lib3270j constructor takes them.
		super(x, y);
	}

	/**
	 * Create a cursor object 
	 * @param x x position
	 * @param y y position
	 * @param flag option flag
	 */
	public ECLSDCursor(int x, int y, boolean flag) {
		// The extra flag is passed unchanged.
		super(x, y, flag);
	}
}
