package com.ibm.eNetwork.ECL.screenreco;

/**
 * Base class of the screen recognition descriptors.
 */
public abstract class ECLScreenDescriptor extends haus.nightmare.lib3270j.ecl.screenreco.ECLScreenDescriptor {
	/**
	 * Fixed version id keeps serialized forms of this legacy type stable.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Create an empty screen descriptor object.
	 */
	protected ECLScreenDescriptor() {
	}

	/**
	 * Create a screen descriptor object.
	 * @param isPresentationSpace Descriptor type flag
	 */
	protected ECLScreenDescriptor(boolean isPresentationSpace) {
		// The type flag is passed unchanged to the lib3270j base.
		super(isPresentationSpace);
	}
}
