package com.ibm.eNetwork.ECL.screenreco;

/**
 * This class defines match specifics for strings.
 */
public class ECLSDString extends haus.nightmare.lib3270j.ecl.screenreco.ECLSDString {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create an match string object.
	 */
	public ECLSDString() {
	}

	/**
	 * Create an match string object.
	 * @param text a string
	 */
	public ECLSDString(String text) {
		super(text);
	}

	/**
	 * Create an match string object.
	 * @param text match string
	 * @param start start position
	 * @param end end position
	 */
	public ECLSDString(String text, int start, int end) {
		// Positions pass through unchanged; no range check is made here.
		super(text, start, end);
	}

	/**
	 * Create an match string object.
	 * @param text match string
	 * @param start start position
	 * @param end end position
	 * @param caseSensitive case sensitive flag
	 */
	public ECLSDString(String text, int start, int end, boolean caseSensitive) {
		super(text, start, end, caseSensitive);
	}

	/**
	 * Create an match string object.
	 * @param text match string
	 * @param start start position
	 * @param end end position
	 * @param caseSensitive case sensitive flag
	 * @param searchReplace search and replace flag
	 */
	public ECLSDString(String text, int start, int end, boolean caseSensitive, boolean searchReplace) {
		super(text, start, end, caseSensitive, searchReplace);
	}

	/**
	 * Create an match string object.
	 * @param text match string
	 * @param start start position
	 * @param xStart x start
	 * @param yStart y start
	 * @param width width of rectangle
	 * @param inOrder IN_ORDER flag
	 * @param searchReplace search and replace flag
	 */
	public ECLSDString(String text, int start, int xStart, int yStart, int width, boolean inOrder, boolean searchReplace) {
		// Arguments pass through in the same order; the constructor without a case flag leaves
		// that choice to the lib3270j default.
		super(text, start, xStart, yStart, width, inOrder, searchReplace);
	}

	/**
	 * Create an match string object.
	 * @param text match string
	 * @param start start position
	 * @param xStart x start
	 * @param yStart y start
	 * @param width width of rectangle
	 * @param inOrder IN_ORDER flag
	 * @param caseSensitive case sensitive flag
	 * @param searchReplace search and replace flag
	 */
	public ECLSDString(String text, int start, int xStart, int yStart, int width, boolean inOrder, boolean caseSensitive, boolean searchReplace) {
		// Arguments pass through unchanged in the same order to the lib3270j descriptor.
		super(text, start, xStart, yStart, width, inOrder, caseSensitive, searchReplace);
	}
}
