package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLXfer;

/**
 * ECLXferevent.
 */
public class ECLXferEvent extends ECLEvent {
	/**
	 * Constructor; the total number of bytes to transfer is set to <code>-1</code>.
	 *
	 * @param thisObject   the object throwing the event.
	 * @param unitsDone    number of bytes transfered
	 * @param sourceFile   name of the source file
	 * @param targetFile   name of the target file
	 * @param receive      <code>true</code> if the direction is receive
	 */
	public ECLXferEvent(Object thisObject,
	                    long unitsDone,
	                    String sourceFile,
	                    String targetFile,
	                    boolean receive) {
		// A total of -1 marks the transfer size as unknown.
		this(thisObject, unitsDone, -1, sourceFile, targetFile, receive);
	}

	/**
	 * Constructor
	 *
	 * @param thisObject   the object throwing the event.
	 * @param unitsDone    number of bytes transfered
	 * @param unitsToDo    total number of bytes to transfer
	 * @param sourceFile   name of the source file
	 * @param targetFile   name of the target file
	 * @param receive      <code>true</code> if the direction is receive
	 */
	public ECLXferEvent(Object thisObject,
	                    long unitsDone,
	                    long unitsToDo,
	                    String sourceFile,
	                    String targetFile,
	                    boolean receive) {
		// The values are final and cannot change after construction.
		super(thisObject);
		this.unitsDone = unitsDone;
		this.unitsToDo = unitsToDo;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.receive = receive;
	}

	/**
	 * Retrieve the <code>ECLXfer</code> that has thrown the transfer event.
	 *
	 * @return the <code>ECLXfer</code> object, or <code>null</code> if the source is no <code>ECLXfer</code>
	 */
	public ECLXfer GetECLXfer() {
		Object o = GetSource();
		// Any other source type, or a null one, gives null instead of a cast error.
		return (o instanceof ECLXfer) ? (ECLXfer)o : null;
	}

	/**
	 * Retrieve the name of the file on the originating system.
	 *
	 * @return the name of the file being sent by the originating system.
	 */
	public String GetSourceFile() {
		return sourceFile;
	}
	/**
	 * Retrieve the name of the file on the originating system.
	 *
	 * @return the name of the file being sent by the originating system.
	 */
	public String getSourceFile() {
		return sourceFile;
	}
	
	/**
	 * Retrieve the name of the file on the destination system.
	 *
	 * @return the name of the file on the destination system.
	 */
	public String GetTargetFile() {
		return targetFile;
	}
	/**
	 * Retrieve the name of the file on the destination system.
	 *
	 * @return the name of the file on the destination system.
	 */
	public String getTargetFile() {
		return targetFile;
	}

	/**
	 * Retrieve the number of bytes sent.
	 *
	 * @return the number of bytes sent.
	 */
	public long GetBytesSent() {
		return unitsDone;
	}
	/**
	 * Retrieve the number of bytes sent.
	 *
	 * @return the number of bytes sent.
	 */
	public long getBytesSent() {
		return unitsDone;
	}
	
	/**
	 * Retrieve the total number of bytes to be sent.
	 * <p>
	 * If the information is not available, this method will return <code>-1</code>.
	 *
	 * @return the total number of bytes to be sent or <code>-1</code> if
	 * unknown.
	 */
	public long GetBytesToSend() {
		// May be -1 when the total is unknown, so a caller computing progress must check for it
		// before dividing.
		return unitsToDo;
	}
	/**
	 * Retrieve the total number of bytes to be sent.
	 * <p>
	 * If the information is not available, this method will return <code>-1</code>.
	 *
	 * @return the total number of bytes to be sent or <code>-1</code> if
	 * unknown.
	 */
	public long getBytesToSend() {
		return unitsToDo;
	}

	/**
	 * Determine if the transfer is receiving file data from the host system.
	 *
	 * @return <code>true</code> if the file is being received from the host
	 * system. Otherwise, the file is being sent to the host system.
	 */
	public boolean IsReceive() {
		return receive;
	}
	/**
	 * Determine if the transfer is receiving file data from the host system.
	 *
	 * @return <code>true</code> if the file is being received from the host
	 * system. Otherwise, the file is being sent to the host system.
	 */
	public boolean isReceive() {
		return receive;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// V A R I B L E   M E M B E R S
	////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Total number of bytes transfered.
	 */
	private final long unitsDone;
	
	/**
	 * Total number of bytes to transfer.
	 */
	private final long unitsToDo;

	/**
	 * Original source file name.
	 */
	private final String sourceFile;

	/**
	 * Original target file name.
	 */
	private final String targetFile;

	/**
	 * <code>true</code> if the direction is receive.
	 */
	private final boolean receive;
}
