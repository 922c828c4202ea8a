package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for field attributes.
 */
public class ECLSDAttrib extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDAttrib {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Creates an empty data attribute object.
	 */
	public ECLSDAttrib() {
	}

	/**
	 * Creates a data attribute object with the following properties.
	 * @param attribute attribute char
	 * @param cursor cursor position
	 * @param attributePos attribute position
	 * @param size block size
	 */
	public ECLSDAttrib(char attribute, int cursor, int attributePos, int size) {
		// Arguments pass through unchanged to the lib3270j descriptor.
		super(attribute, cursor, attributePos, size);
	}

	/**
	 * Creates a data attribute object with the following properties.
	 * @param attribute attribute char
	 * @param cursor cursor position
	 * @param attributePos attribute position
	 * @param size block size
	 * @param flag option flag
	 */
	public ECLSDAttrib(char attribute, int cursor, int attributePos, int size, boolean flag) {
		// The extra flag is passed unchanged to the lib3270j descriptor.
		super(attribute, cursor, attributePos, size, flag);
	}
}
