package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for checksums.
 */
public class ECLSDChecksum extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDChecksum {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create a checksum object.
	 */
	public ECLSDChecksum() {
	}

	/**
	 * Create a checksum object.
	 * @param checksum checksum
	 */
	public ECLSDChecksum(int checksum) {
		// The checksum is passed unchanged to the lib3270j descriptor.
		super(checksum);
	}

	/**
	 * Create a checksum object.
	 * @param checksum checksum
	 * @param isComplete complete checksum
	 */
	public ECLSDChecksum(int checksum, boolean isComplete) {
		// Both values pass through unchanged.
		super(checksum, isComplete);
	}
}
