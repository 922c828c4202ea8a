package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for fields.
 */
public class ECLSDFields extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDFields {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create an embedded field object.
	 */
	public ECLSDFields() {
	}

	/**
	 * Create an embedded field object.
	 * @param size total size of the field
	 */
	public ECLSDFields(int size) {
		// The size is passed unchanged to the lib3270j descriptor.
		super(size);
	}

	/**
	 * Create an embedded field object.
	 * @param size total size of the field
	 * @param isForward embedded fields forward flag
	 */
	public ECLSDFields(int size, boolean isForward) {
		// Both values pass through unchanged.
		super(size, isForward);
	}
}
