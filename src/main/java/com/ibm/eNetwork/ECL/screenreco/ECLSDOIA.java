package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for the OIA.
 */
public class ECLSDOIA extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDOIA {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create a OIA object.
	 */
	public ECLSDOIA() {
	}

	/**
	 * Create a OIA object.
	 * @param value integer attribute
	 */
	public ECLSDOIA(int value) {
		// The value is passed unchanged to the lib3270j descriptor.
		super(value);
	}

	/**
	 * Create a OIA object.
	 * @param value integer attribute
	 * @param isForward option flag
	 */
	public ECLSDOIA(int value, boolean isForward) {
		super(value, isForward);
	}
	
	/**
	 * Create a OIA object.
	 * @param oia OIA value as a String
	 * @param isForward option flag
	 */
	public ECLSDOIA(String oia, boolean isForward) {
		// The String form is passed unchanged; any parsing happens in the lib3270j descriptor.
		super(oia, isForward);
	}

}
