package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for input fields.
 */
public class ECLSDInputFields extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDInputFields {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create an input field object.
	 */
	public ECLSDInputFields() {
	}

	/**
	 * Create an input field object.
	 * @param size total size of the field
	 */
	public ECLSDInputFields(int size) {
		// The size is passed unchanged to the lib3270j descriptor.
		super(size);
	}

	/**
	 * Create an input field object.
	 * @param size total size of the field
	 * @param isForward input fields forward flag
	 */
	public ECLSDInputFields(int size, boolean isForward) {
		// Both values pass through unchanged.
		super(size, isForward);
	}
}
