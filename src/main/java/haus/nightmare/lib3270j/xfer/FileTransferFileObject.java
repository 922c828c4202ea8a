package haus.nightmare.lib3270j.xfer;

import haus.nightmare.lib3270j.ft.FTConfig;

import java.io.Serializable;

/**
 * Represents a file or dataset object in the File Transfer tree.
 */
public class FileTransferFileObject implements Serializable {

    /**
     * Serialization version UID.
     */
    private static final long serialVersionUID = 1L;

    // Basic file info
    private String name;
    private long size;
    private boolean isDirectory;
    private String localFile;
    private String hostDatasetName;

    // Transfer settings
    private FTConfig.HostType hostType;
    private FTConfig.TransferMode transferMode;
    private FTConfig.CrAction crAction;
    private FTConfig.ExistAction existAction;
    private FTConfig.RecordFormat recfm;
    private FTConfig.AllocationUnit spaceUnits;
    private int lrecl;
    private int blksize;
    private int primarySpace;
    private int secondarySpace;
    private int directoryBlocks;
    private int avblock;
    private String options;

    /**
     * Default constructor.
     */
    public FileTransferFileObject() {
        // Every string field starts as an empty string rather than null, which the setters and
        // setName rely on.
        this.name = "";
        this.size = 0;
        this.isDirectory = false;
        this.localFile = "";
        this.hostDatasetName = "";
        
        // Default transfer settings
        this.hostType = FTConfig.HostType.TSO;
        this.transferMode = FTConfig.TransferMode.ASCII;
        this.crAction = FTConfig.CrAction.REMOVE;
        this.existAction = FTConfig.ExistAction.KEEP;
        this.recfm = FTConfig.RecordFormat.DEFAULT;
        this.spaceUnits = FTConfig.AllocationUnit.DEFAULT;
        this.lrecl = 0;
        this.blksize = 0;
        this.primarySpace = 0;
        this.secondarySpace = 0;
        this.directoryBlocks = 0;
        this.avblock = 0;
        this.options = "";
    }

    /**
     * Constructor with name only.
     * 
     * @param name File or dataset name
     */
    public FileTransferFileObject(String name) {
        this(name, 0, false);
    }

    /**
     * Constructor with name and size.
     * 
     * @param name File or dataset name
     * @param size File size
     */
    public FileTransferFileObject(String name, long size) {
        this(name, size, false);
    }

    /**
     * Full constructor.
     * 
     * @param name File or dataset name
     * @param size File size
     * @param isDirectory Whether this is a directory/PDS
     */
    public FileTransferFileObject(String name, long size, boolean isDirectory) {
        this();
        // A null name becomes empty, and both local and host names start out equal to it.
        this.name = (name != null) ? name : "";
        this.size = size;
        this.isDirectory = isDirectory;
        this.localFile = this.name;
        this.hostDatasetName = this.name;
    }

    /**
     * Constructor with local file and host dataset names.
     * 
     * @param localFile Local file path
     * @param hostDatasetName Host dataset name
     */
    public FileTransferFileObject(String localFile, String hostDatasetName) {
        // The host name is preferred as the display name, falling back to the local file when the
        // host name is null.
        this(hostDatasetName != null ? hostDatasetName : localFile);
        this.localFile = (localFile != null) ? localFile : "";
        this.hostDatasetName = (hostDatasetName != null) ? hostDatasetName : "";
    }

    /**
     * Create from FTConfig.
     * 
     * @param ftConfig File Transfer configuration
     */
    public FileTransferFileObject(FTConfig ftConfig) {
        this();
        fromFTConfig(ftConfig);
    }

    /**
     * Get the file or dataset name.
     * 
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the file or dataset name.
     * 
     * @param name Name
     */
    public void setName(String name) {
        this.name = (name != null) ? name : "";
        // Only empty local and host names follow the new name; names set explicitly are kept.
        if (this.localFile.isEmpty()) {
            this.localFile = this.name;
        }
        if (this.hostDatasetName.isEmpty()) {
            this.hostDatasetName = this.name;
        }
    }

    /**
     * Get file size.
     * 
     * @return Size
     */
    public long getSize() {
        return size;
    }

    /**
     * Set file size.
     * 
     * @param size Size
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Check if this is a directory/PDS.
     * 
     * @return true if directory
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Set whether this is a directory/PDS.
     * 
     * @param isDirectory Directory flag
     */
    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    /**
     * Alias for setIsDirectory.
     * 
     * @param isDirectory Directory flag
     */
    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    /**
     * Get the local file path.
     * 
     * @return Local file path
     */
    public String getLocalFile() {
        return localFile;
    }

    /**
     * Set the local file path.
     * 
     * @param localFile Local file path
     */
    public void setLocalFile(String localFile) {
        this.localFile = (localFile != null) ? localFile : "";
    }

    /**
     * Get the host dataset name.
     * 
     * @return Host dataset name
     */
    public String getHostDatasetName() {
        return hostDatasetName;
    }

    /**
     * Set the host dataset name.
     * 
     * @param hostDatasetName Host dataset name
     */
    public void setHostDatasetName(String hostDatasetName) {
        this.hostDatasetName = (hostDatasetName != null) ? hostDatasetName : "";
        // The name follows the host name only while the name is empty.
        if (this.name == null || this.name.isEmpty()) {
            this.name = this.hostDatasetName;
        }
    }

    /**
     * Get the host type.
     * 
     * @return Host type
     */
    public FTConfig.HostType getHostType() {
        return hostType;
    }

    /**
     * Set the host type.
     * 
     * @param hostType Host type
     */
    public void setHostType(FTConfig.HostType hostType) {
        // Enum setters ignore null and keep the current value, so these fields stay non-null
        // through setters.
        if (hostType != null) {
            this.hostType = hostType;
        }
    }

    /**
     * Get the transfer mode.
     * 
     * @return Transfer mode
     */
    public FTConfig.TransferMode getTransferMode() {
        return transferMode;
    }

    /**
     * Set the transfer mode.
     * 
     * @param transferMode Transfer mode
     */
    public void setTransferMode(FTConfig.TransferMode transferMode) {
        if (transferMode != null) {
            this.transferMode = transferMode;
        }
    }

    /**
     * Get the carriage-return action.
     * 
     * @return CR action
     */
    public FTConfig.CrAction getCrAction() {
        return crAction;
    }

    /**
     * Set the carriage-return action.
     * 
     * @param crAction CR action
     */
    public void setCrAction(FTConfig.CrAction crAction) {
        if (crAction != null) {
            this.crAction = crAction;
        }
    }

    /**
     * Get the existing file action.
     * 
     * @return Exist action
     */
    public FTConfig.ExistAction getExistAction() {
        return existAction;
    }

    /**
     * Set the existing file action.
     * 
     * @param existAction Exist action
     */
    public void setExistAction(FTConfig.ExistAction existAction) {
        if (existAction != null) {
            this.existAction = existAction;
        }
    }

    /**
     * Get the record format.
     * 
     * @return Record format
     */
    public FTConfig.RecordFormat getRecfm() {
        return recfm;
    }

    /**
     * Set the record format.
     * 
     * @param recfm Record format
     */
    public void setRecfm(FTConfig.RecordFormat recfm) {
        if (recfm != null) {
            this.recfm = recfm;
        }
    }

    /**
     * Get the allocation units.
     * 
     * @return Allocation units
     */
    public FTConfig.AllocationUnit getSpaceUnits() {
        return spaceUnits;
    }

    /**
     * Set the allocation units.
     * 
     * @param spaceUnits Allocation units
     */
    public void setSpaceUnits(FTConfig.AllocationUnit spaceUnits) {
        if (spaceUnits != null) {
            this.spaceUnits = spaceUnits;
        }
    }

    /**
     * Get logical record length.
     * 
     * @return LRECL
     */
    public int getLrecl() {
        return lrecl;
    }

    /**
     * Set logical record length.
     * 
     * @param lrecl LRECL
     */
    public void setLrecl(int lrecl) {
        this.lrecl = lrecl;
    }

    /**
     * Get block size.
     * 
     * @return Block size
     */
    public int getBlksize() {
        return blksize;
    }

    /**
     * Set block size.
     * 
     * @param blksize Block size
     */
    public void setBlksize(int blksize) {
        this.blksize = blksize;
    }

    /**
     * Get primary allocation space.
     * 
     * @return Primary space
     */
    public int getPrimarySpace() {
        return primarySpace;
    }

    /**
     * Set primary allocation space.
     * 
     * @param primarySpace Primary space
     */
    public void setPrimarySpace(int primarySpace) {
        this.primarySpace = primarySpace;
    }

    /**
     * Get secondary allocation space.
     * 
     * @return Secondary space
     */
    public int getSecondarySpace() {
        return secondarySpace;
    }

    /**
     * Set secondary allocation space.
     * 
     * @param secondarySpace Secondary space
     */
    public void setSecondarySpace(int secondarySpace) {
        this.secondarySpace = secondarySpace;
    }

    /**
     * Get PDS directory blocks.
     * 
     * @return Directory blocks
     */
    public int getDirectoryBlocks() {
        return directoryBlocks;
    }

    /**
     * Set PDS directory blocks.
     * 
     * @param directoryBlocks Directory blocks
     */
    public void setDirectoryBlocks(int directoryBlocks) {
        // Negative values are stored as 0; the other numeric setters store their input unchanged.
        this.directoryBlocks = Math.max(0, directoryBlocks);
    }

    /**
     * Get AVBLOCK allocation value.
     * 
     * @return AVBLOCK value
     */
    public int getAvblock() {
        return avblock;
    }

    /**
     * Set AVBLOCK allocation value.
     * 
     * @param avblock AVBLOCK value
     */
    public void setAvblock(int avblock) {
        this.avblock = avblock;
    }

    /**
     * Get options string.
     * 
     * @return Options
     */
    public String getOptions() {
        return options;
    }

    /**
     * Set options string.
     * 
     * @param options Options
     */
    public void setOptions(String options) {
        this.options = (options != null) ? options : "";
    }

    /**
     * Convert to FTConfig.
     * 
     * @return FTConfig instance
     */
    public FTConfig toFTConfig() {
        FTConfig config = new FTConfig();
        
        // Set host filename (preferred) or fall back to name
        if (this.hostDatasetName != null && !this.hostDatasetName.isEmpty()) {
            config.setHostFilename(this.hostDatasetName);
        } else {
            config.setHostFilename(this.name);
        }
        
        // Set local filename (preferred) or fall back to name
        if (this.localFile != null && !this.localFile.isEmpty()) {
            config.setLocalFilename(this.localFile);
        } else {
            config.setLocalFilename(this.name);
        }
        
        // Transfer options
        config.setHostType(this.hostType);
        config.setTransferMode(this.transferMode);
        config.setCrAction(this.crAction);
        config.setExistAction(this.existAction);
        config.setRecfm(this.recfm);
        config.setUnits(this.spaceUnits);
        config.setLrecl(this.lrecl);
        config.setBlksize(this.blksize);
        config.setPrimarySpace(this.primarySpace);
        config.setSecondarySpace(this.secondarySpace);
        config.setDirectoryBlocks(this.directoryBlocks);
        config.setAvblock(this.avblock);
        
        // Options
        if (this.options != null && !this.options.isEmpty()) {
            // The options string is parsed only when it is non-empty.
            config.parseOptions(this.options);
        }
        
        return config;
    }

    /**
     * Load from FTConfig.
     * 
     * @param config FTConfig instance
     */
    public void fromFTConfig(FTConfig config) {
        // A null config leaves the object unchanged.
        if (config == null) {
            return;
        }

        // Basic info
        this.hostDatasetName = config.getHostFilename() != null ? config.getHostFilename() : "";
        this.localFile = config.getLocalFilename() != null ? config.getLocalFilename() : "";
        // The display name prefers the host name, then the local file, matching the two-name
        // constructor.
        this.name = !this.hostDatasetName.isEmpty() ? this.hostDatasetName : this.localFile;

        // Transfer settings
        this.hostType = config.getHostType();
        this.transferMode = config.getTransferMode();
        this.crAction = config.getCrAction();
        this.existAction = config.getExistAction();
        this.recfm = config.getRecfm();
        this.spaceUnits = config.getUnits();
        this.lrecl = config.getLrecl();
        this.blksize = config.getBlksize();
        this.primarySpace = config.getPrimarySpace();
        this.secondarySpace = config.getSecondarySpace();
        this.directoryBlocks = config.getDirectoryBlocks();
        this.avblock = config.getAvblock();
    }

    @Override
    public String toString() {
        // Format is name:size:isDirectory, for example "A.B:120:false".
        return name + ":" + size + ":" + isDirectory;
    }
}
