package haus.nightmare.lib3270j.ft.dir;

/**
 * One file or data set found in a host directory listing. The subtypes add the fields of their
 * host's listing; this base holds what a transfer needs from any entry: the name to put into the
 * IND$FILE command and the record attributes to propose for an upload.
 */
public abstract class HostDirectoryEntry {

    /**
     * Null and 0 until a parser sets them, which the getters report as "not shown" or "unknown".
     */
    private String recfm;
    private int lrecl;

    /**
     * Returns the name as the IND$FILE command expects it on this entry's host.
     *
     * @return the host file name
     */
    public abstract String getName();

    /**
     * Returns the record format as listed, for example "F", "V" or "FB".
     *
     * @return the record format, or null if the listing did not show one
     */
    public String getRecfm() {
        return recfm;
    }

    /**
     * Sets the record format.
     *
     * @param recfm the record format as listed
     */
    public void setRecfm(String recfm) {
        this.recfm = recfm;
    }

    /**
     * Returns the logical record length.
     *
     * @return the record length, or 0 if unknown
     */
    public int getLrecl() {
        return lrecl;
    }

    /**
     * Sets the logical record length.
     *
     * @param lrecl the record length
     */
    public void setLrecl(int lrecl) {
        this.lrecl = lrecl;
    }

    /**
     * Returns the block size. Hosts whose listings show no block size report 0.
     *
     * @return the block size, or 0 if unknown
     */
    public int getBlksize() {
        // The base has no block size field and always answers 0; TSO entries override this with
        // their own stored value.
        return 0;
    }
}
