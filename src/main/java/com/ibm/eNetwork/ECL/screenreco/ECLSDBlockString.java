package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for a block given as a String.
 */
public class ECLSDBlockString extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDBlockString {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create a String block object.
	 */
	public ECLSDBlockString() {
	}

	/**
	 * Create a String block object.
	 * @param text block of text
	 */
	public ECLSDBlockString(String text) {
		// The text is passed unchanged to the lib3270j descriptor.
		super(text);
	}

}
