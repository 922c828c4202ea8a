package haus.nightmare.lib3270j.ft.dir;

/**
 * A CMS file from a LISTFILE listing: file name, file type and file mode, with the record format,
 * record length, size and date columns when the listing has them.
 */
public class CMSDirectoryEntry extends HostDirectoryEntry {

    /**
     * The name, type and mode are fixed at construction; the other columns are filled in by
     * setters only when the listing shows them.
     */
    private final String filename;
    private final String filetype;
    private final String filemode;
    /**
     * Counts stay 0 and the date and time stay null until a setter runs, which is how callers tell
     * "not listed" from a real value.
     */
    private long numRecords;
    private long numBlocks;
    private String date;
    private String time;

    /**
     * Creates an entry.
     *
     * @param filename the file name
     * @param filetype the file type
     * @param filemode the file mode, for example "A1"
     */
    public CMSDirectoryEntry(String filename, String filetype, String filemode) {
        this.filename = filename;
        this.filetype = filetype;
        this.filemode = filemode;
    }

    /**
     * Returns "FN FT FM", the blank-separated form CMS IND$FILE takes as its file name.
     *
     * @return the file identifier
     */
    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append(filename).append(' ').append(filetype);
        // The mode is optional: null or empty gives just "FN FT", so the result never ends in a
        // trailing blank.
        if (filemode != null && !filemode.isEmpty()) {
            sb.append(' ').append(filemode);
        }
        return sb.toString();
    }

    /**
     * Returns the file name.
     *
     * @return the file name
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Returns the file type.
     *
     * @return the file type
     */
    public String getFiletype() {
        return filetype;
    }

    /**
     * Returns the file mode.
     *
     * @return the file mode
     */
    public String getFilemode() {
        return filemode;
    }

    /**
     * Returns the number of records.
     *
     * @return the record count, or 0 if unknown
     */
    public long getNumRecords() {
        return numRecords;
    }

    /**
     * Sets the number of records.
     *
     * @param numRecords the record count
     */
    public void setNumRecords(long numRecords) {
        this.numRecords = numRecords;
    }

    /**
     * Returns the number of disk blocks the file occupies.
     *
     * @return the block count, or 0 if unknown
     */
    public long getNumBlocks() {
        return numBlocks;
    }

    /**
     * Sets the number of disk blocks.
     *
     * @param numBlocks the block count
     */
    public void setNumBlocks(long numBlocks) {
        this.numBlocks = numBlocks;
    }

    /**
     * Returns the date column as listed.
     *
     * @return the date, or null if not listed
     */
    public String getDate() {
        return date;
    }

    /**
     * Sets the date column.
     *
     * @param date the date as listed
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the time column as listed.
     *
     * @return the time, or null if not listed
     */
    public String getTime() {
        return time;
    }

    /**
     * Sets the time column.
     *
     * @param time the time as listed
     */
    public void setTime(String time) {
        this.time = time;
    }
}
