package com.ibm.eNetwork.ECL.screenreco;

/**
 * Screen descriptor for blocks of the P/S.
 */
public class ECLSDBlock extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDBlock {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create a data block object.
	 */
	public ECLSDBlock() {
	}

	/**
	 * Create a data block object.
	 * @param cursor cursor position
	 * @param start starting position
	 * @param isCaseSensitive case sensiteive matching
	 * @param isSearchReplace search and replace
	 */
	public ECLSDBlock(int cursor, int start, boolean isCaseSensitive, boolean isSearchReplace) {
		// Arguments pass through unchanged in the same order to the lib3270j block.
		super(cursor, start, isCaseSensitive, isSearchReplace);
	}

	/**
	 * ECLDBlock constructor
	 * @param start starting row
	 * @param startX starting column
	 * @param size block size
	 * @param width cube width
	 * @param isCaseSensitive case sensiteive matching
	 * @param isSearchReplace search and replace
	 */
	public ECLSDBlock(int start, int startX, int size, int width, boolean isCaseSensitive,
			boolean isSearchReplace) {
		// Arguments pass through unchanged in the same order to the lib3270j block.
		super(start, startX, size, width, isCaseSensitive, isSearchReplace);
	}

	/**
	 * ECLBlock constructor
	 * @param data search data
	 * @param start starting row
	 * @param startX starting column
	 * @param isCaseSensitive case sensiteive matching
	 */
	public ECLSDBlock(String[] data, int start, int startX, boolean isCaseSensitive) {
		// The data array is handed on as given, without copying here.
		super(data, start, startX, isCaseSensitive);
	}
}
