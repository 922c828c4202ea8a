package haus.nightmare.lib3270j.xfer;

import haus.nightmare.lib3270j.charset.CodePage;
import haus.nightmare.lib3270j.ecl.ECLErr;
import haus.nightmare.lib3270j.ft.dir.FileTransferHostDirectoryInterface;

import java.util.Vector;

/**
 * File transfer front end with integer host codes: 0 = CMS, 1 = TSO, 2 = CICS. The transfer
 * mode argument is 1 for a binary transfer and anything else for ASCII.
 */
public interface FileTransferInterface {

    /**
     * Turns a local file name into a host file name for the given host.
     *
     * @param sPC     the local file name
     * @param iTarget the host code
     * @return the host file name
     */
    String getHostFileName(String sPC, int iTarget);

    /**
     * Turns a host file name into a local file name.
     *
     * @param sPC   the host file name
     * @param iMode the host code the name comes from
     * @return the local file name
     */
    String getLocalFileName(String sPC, int iMode);

    /**
     * Receives a host file.
     *
     * @param fileName     the host file name
     * @param hostType     the host code
     * @param saveName     the local file to write
     * @param ascii        1 for binary, anything else for ASCII
     * @param status       receives progress, may be null
     * @param optionString further IND$FILE options
     * @throws ECLErr if the transfer cannot be started
     */
    void getFile(String fileName, int hostType, String saveName, int ascii,
                 FileTransferStatusInterface status, String optionString) throws ECLErr;

    /**
     * Sends a local file to the host.
     *
     * @param saveName     the local file to read
     * @param hostType     the host code
     * @param fileName     the host file name
     * @param ascii        1 for binary, anything else for ASCII
     * @param status       receives progress, may be null
     * @param optionString further IND$FILE options
     * @throws ECLErr if the transfer cannot be started
     */
    void putFile(String saveName, int hostType, String fileName, int ascii,
                 FileTransferStatusInterface status, String optionString) throws ECLErr;

    /**
     * Lists host files matching a pattern, or parses listing text given in its place.
     *
     * @param fileName           the file pattern or listing text
     * @param hostType           the host code
     * @param ascii              the transfer mode code
     * @param javaNames          receives the local names, may be null
     * @param hostNames          receives the host names, may be null
     * @param directoryInterface receives progress and the entries, may be null
     * @return the directory entries
     * @throws ECLErr if the listing fails
     */
    @SuppressWarnings("rawtypes")
    Vector getFiles(String fileName, int hostType, int ascii, Vector javaNames, Vector hostNames,
                    FileTransferHostDirectoryInterface directoryInterface) throws ECLErr;

    /** Cancels the running transfer. */
    void cancelTransfer();

    /**
     * Sets the host code page used for the transfer.
     *
     * @param codePage the code page
     */
    void setCodePage(CodePage codePage);

    /**
     * Sets the host code page by name.
     *
     * @param codePageName the code page identifier
     */
    void setCodePage(String codePageName);

    /**
     * Returns a message for a failed transfer.
     *
     * @param e the exception, may be null
     * @return the message
     */
    String getErrorMessage(Exception e);
}
