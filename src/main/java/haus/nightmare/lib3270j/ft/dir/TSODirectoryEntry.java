package haus.nightmare.lib3270j.ft.dir;

/**
 * A TSO data set from a LISTCAT, LISTDS or tabular listing. Attributes the listing did not show
 * stay null or 0, which the parsers rely on to keep the first value they find.
 */
public class TSODirectoryEntry extends HostDirectoryEntry {

    /**
     * Held without quotes, so getName can add exactly one pair and getDatasetName can return the
     * bare name.
     */
    private final String datasetName;
    private String volume;
    /**
     * This field backs the getBlksize override; the base class would otherwise answer 0.
     */
    private int blksize;
    private String dsorg;
    private int extents;
    private int tracksAllocated;
    private int percentUsed;
    private String device;
    private String creationDate;
    private String referencedDate;

    /**
     * Creates an entry.
     *
     * @param name the fully qualified data set name, with or without enclosing quotes
     */
    public TSODirectoryEntry(String name) {
        // Stored without quotes so that getName adds exactly one pair.
        if (name != null && name.length() >= 2 && name.startsWith("'") && name.endsWith("'")) {
            // Only a matching outer pair is removed: "'SYS1.MACLIB'" becomes "SYS1.MACLIB". The
            // length check stops a lone "'" from counting as both quotes, and a name with one
            // quote is kept as it is.
            name = name.substring(1, name.length() - 1);
        }
        // A null name stays null, and getName then returns null rather than "'null'".
        this.datasetName = name;
    }

    /**
     * Returns the data set name in quotes. Listings show fully qualified names, and the quotes
     * keep TSO from putting the user's prefix in front when the name goes into IND$FILE.
     *
     * @return the quoted data set name, or null if the entry has no name
     */
    @Override
    public String getName() {
        // For example, "USER.DATA" gives "'USER.DATA'", whether or not the constructor got it
        // quoted.
        return datasetName == null ? null : "'" + datasetName + "'";
    }

    /**
     * Returns the data set name without quotes.
     *
     * @return the data set name
     */
    public String getDatasetName() {
        return datasetName;
    }

    /**
     * Returns the volume serial.
     *
     * @return the volume, or null if unknown
     */
    public String getVolume() {
        return volume;
    }

    /**
     * Sets the volume serial.
     *
     * @param volume the volume serial
     */
    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Returns the block size.
     *
     * @return the block size, or 0 if unknown
     */
    @Override
    public int getBlksize() {
        // This replaces the base class's constant 0 with the value a parser set, which stays 0
        // when the listing showed none.
        return blksize;
    }

    /**
     * Sets the block size.
     *
     * @param blksize the block size
     */
    public void setBlksize(int blksize) {
        this.blksize = blksize;
    }

    /**
     * Returns the data set organisation, for example "PS" or "PO".
     *
     * @return the organisation, or null if unknown
     */
    public String getDsorg() {
        return dsorg;
    }

    /**
     * Sets the data set organisation.
     *
     * @param dsorg the organisation
     */
    public void setDsorg(String dsorg) {
        this.dsorg = dsorg;
    }

    /**
     * Returns the number of extents.
     *
     * @return the extents, or 0 if unknown
     */
    public int getExtents() {
        return extents;
    }

    /**
     * Sets the number of extents.
     *
     * @param extents the extents
     */
    public void setExtents(int extents) {
        this.extents = extents;
    }

    /**
     * Returns the allocated space in tracks.
     *
     * @return the tracks, or 0 if unknown
     */
    public int getTracksAllocated() {
        return tracksAllocated;
    }

    /**
     * Sets the allocated space in tracks.
     *
     * @param tracksAllocated the tracks
     */
    public void setTracksAllocated(int tracksAllocated) {
        this.tracksAllocated = tracksAllocated;
    }

    /**
     * Returns the share of the allocation in use.
     *
     * @return the percentage, or 0 if unknown
     */
    public int getPercentUsed() {
        return percentUsed;
    }

    /**
     * Sets the share of the allocation in use.
     *
     * @param percentUsed the percentage
     */
    public void setPercentUsed(int percentUsed) {
        this.percentUsed = percentUsed;
    }

    /**
     * Returns the device type, for example "3390".
     *
     * @return the device, or null if unknown
     */
    public String getDevice() {
        return device;
    }

    /**
     * Sets the device type.
     *
     * @param device the device
     */
    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Returns the creation date as listed.
     *
     * @return the date, or null if unknown
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the creation date.
     *
     * @param creationDate the date as listed
     */
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns the last-referenced date as listed.
     *
     * @return the date, or null if unknown
     */
    public String getReferencedDate() {
        return referencedDate;
    }

    /**
     * Sets the last-referenced date.
     *
     * @param referencedDate the date as listed
     */
    public void setReferencedDate(String referencedDate) {
        this.referencedDate = referencedDate;
    }
}
