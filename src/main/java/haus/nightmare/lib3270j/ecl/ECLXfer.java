package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.ft.CMSPrintXfer;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.FTConstants;
import haus.nightmare.lib3270j.ft.FTCut;
import haus.nightmare.lib3270j.ft.FTDft;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryParser;
import haus.nightmare.lib3270j.ft.dir.FileTransferHostDirectoryInterface;
import haus.nightmare.lib3270j.ft.dir.HostDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryParser;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.xfer.FileTransferFileObject;
import haus.nightmare.lib3270j.xfer3270.Xfer3270;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * ECLXfer provides file transfer functionality for ECL automation.
 * <p>
 * This class coordinates FT CUT and FT DFT file transfer operations,
 * manages transfer state, and provides callbacks for progress events.
 * It integrates with ScreenBuffer for CUT mode and DataStreamProcessor
 * for DFT mode processing.
 * </p>
 * <p>
 * Callback listeners are kept in a CopyOnWriteArrayList.
 * </p>
 */
public class ECLXfer implements FTCut.FTCutListener, FTDft.FTDftListener {
    /**
     * Used for transfer lifecycle info messages and for swallowed listener exceptions.
     */
    private static final Logger log = Logger.getLogger(ECLXfer.class.getName());

    // Transfer mode tracking
    public enum Mode {
        UNKNOWN,    // Mode not yet determined
        CUT,        // CUT mode
        DFT         // DFT mode
    }

    // Core dependencies
    private final ScreenBuffer screen;
    private final InputProcessor input;
    private final EbcdicTranslator translator;
    private final DataStreamProcessor dsProcessor;

    // Event listeners
    private final List<ECLXferListener> listeners = new CopyOnWriteArrayList<>();

    // FT handlers
    private FTCut cutHandler;
    private FTDft dftHandler;

    // Current transfer state
    private FTConfig currentConfig;
    private File localFile;
    private FTConstants.FTState state = FTConstants.FTState.NONE;
    /**
     * Stays UNKNOWN until the first CUT or DFT running callback fixes the mode for the transfer.
     */
    private Mode activeMode = Mode.UNKNOWN;

    // Custom MTU size for DFT transfers (configurable via setMTUSize)
    private int customMtuSize = 2500;

    // Progress tracking
    private long bytesTransferred = 0;
    private long totalBytes = 0;

    /**
     * Creates a new ECLXfer instance.
     *
     * @param screen      the screen buffer for CUT mode operations
     * @param input       the input processor for keyboard emulation
     * @param dsProcessor the data stream processor for DFT mode
     * @param translator  the EBCDIC/ASCII translator
     */
    public ECLXfer(ScreenBuffer screen,
                   InputProcessor input,
                   DataStreamProcessor dsProcessor,
                   EbcdicTranslator translator) {
        this.screen = screen;
        this.input = input;
        this.dsProcessor = dsProcessor;
        this.translator = translator;

        // Create FT handlers
        this.cutHandler = new FTCut(screen, input, translator, this);
        this.dftHandler = new FTDft(input, translator, this);

        // Connect DFT handler to data stream processor for inbound data
        if (dsProcessor != null) {
            dsProcessor.setFTDft(dftHandler);
        }
    }

    // === Listener Management ===

    /**
     * Adds a transfer event listener.
     *
     * @param listener the listener to add
     */
    public void addXferListener(ECLXferListener listener) {
        // Duplicates are skipped so that the getFile and putFile overloads, called repeatedly with
        // the same listener, do not deliver each event twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a transfer event listener.
     *
     * @param listener the listener to remove
     */
    public void removeXferListener(ECLXferListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires a transfer event to all listeners.
     */
    private void fireEvent(int eventType, int error, String message) {
        // Empty strings stand in when no transfer is set up, for example on a validation failure
        // before the config is stored.
        String localFileName = (localFile != null) ? localFile.getAbsolutePath() : "";
        String hostFileName = (currentConfig != null) ? currentConfig.getHostFilename() : "";
        ECLXferEvent event = new ECLXferEvent(this, eventType, bytesTransferred,
                totalBytes, error, message, localFileName, hostFileName);
        for (ECLXferListener l : listeners) {
            try {
                l.xferEvent(event);
            } catch (Exception e) {
                // A failing listener is logged and skipped so the others still receive the event
                // and the transfer state is unaffected.
                log.warning("Exception in ECLXferListener: " + e.getMessage());
            }
        }
    }

    // === Transfer Operations ===

    /**
     * Sends a file to the mainframe.
     *
     * @param localFilename the local file to send
     * @param hostFilename  the destination file specification
     * @param options       transfer options string
     * @return 0 on success, non-zero error code on failure
     */
    public int SendFile(String localFilename, String hostFilename, String options) {
        FTConfig config = new FTConfig();
        config.setDirection(FTConfig.Direction.SEND);
        config.setLocalFilename(localFilename);
        config.setHostFilename(hostFilename);
        // Set before option parsing, so the options string may still override the buffer size.
        config.setDftBufferSize(customMtuSize);  // Use configured MTU size

        // Parse options
        parseOptionsIntoConfig(config, options);

        return startTransferInternal(config);
    }

    /**
     * Receives a file from the mainframe.
     *
     * @param localFilename the local file to create
     * @param hostFilename  the source file specification
     * @param options       transfer options string
     * @return 0 on success, non-zero error code on failure
     */
    public int ReceiveFile(String localFilename, String hostFilename, String options) {
        FTConfig config = new FTConfig();
        config.setDirection(FTConfig.Direction.RECEIVE);
        config.setLocalFilename(localFilename);
        config.setHostFilename(hostFilename);
        config.setDftBufferSize(customMtuSize);  // Use configured MTU size

        // Parse options
        parseOptionsIntoConfig(config, options);

        return startTransferInternal(config);
    }

    // === PascalCase Aliases ===

    /**
     * Registers a transfer event listener.
     * Alias for {@link #addXferListener(ECLXferListener)}.
     */
    public void RegisterXferEvent(ECLXferListener listener) {
        addXferListener(listener);
    }

    /**
     * Unregisters a transfer event listener.
     * Alias for {@link #removeXferListener(ECLXferListener)}.
     */
    public void UnregisterXferEvent(ECLXferListener listener) {
        removeXferListener(listener);
    }

    // === Additional API methods ===

    /** PC code page for file transfers (default "1252") */
    private String pcCodePage = "1252";

    /** Xfer3270 instance for submodule access */
    private Xfer3270 xfer3270Instance;

    /** CMS Print Xfer instance */
    private CMSPrintXfer cmsPrintXfer;

    /**
     * Sets the PC-side code page for file transfers.
     *
     * @param codePage the PC code page name or number
     */
    public void SetPCCodePage(String codePage) {
        this.pcCodePage = codePage;
    }

    /**
     * Gets the currently configured PC-side code page.
     *
     * @return the PC code page name
     */
    public String GetPCCodePage() {
        return pcCodePage;
    }

    /**
     * Sends a file using a FileTransferFileObject.
     * This is a convenience method that converts the FileTransferFileObject
     * to an FTConfig and starts the transfer.
     *
     * @param fileObject the file transfer descriptor
     * @param options    transfer options string (e.g., "ASCII CRLF")
     * @return 0 on success, non-zero error code on failure
     */
    public int SendFile(FileTransferFileObject fileObject, String options) {
        if (fileObject == null) {
            // Same code as a validation failure in startTransferInternal.
            return 3; // Invalid config
        }

        // Convert to FTConfig
        FTConfig config = fileObject.toFTConfig();
        config.setDirection(FTConfig.Direction.SEND);

        // Parse additional options
        if (options != null && !options.isEmpty()) {
            // The transfer object's own settings are applied first; options then overlay them.
            config.parseOptions(options);
        }

        return startTransferInternal(config);
    }

    /**
     * Receives a file using a FileTransferFileObject.
     * This is a convenience method that converts the FileTransferFileObject
     * to an FTConfig and starts the transfer.
     *
     * @param fileObject the file transfer descriptor
     * @param options    transfer options string (e.g., "ASCII CRLF")
     * @return 0 on success, non-zero error code on failure
     */
    public int ReceiveFile(FileTransferFileObject fileObject, String options) {
        if (fileObject == null) {
            return 3; // Invalid config
        }

        // Convert to FTConfig
        FTConfig config = fileObject.toFTConfig();
        config.setDirection(FTConfig.Direction.RECEIVE);

        // Parse additional options
        if (options != null && !options.isEmpty()) {
            config.parseOptions(options);
        }

        return startTransferInternal(config);
    }

    /**
     * Gets the Xfer3270 module, creating it on first use.
     *
     * @return the Xfer3270 module instance
     */
    public Xfer3270 getXfer3270() {
        if (xfer3270Instance == null) {
            xfer3270Instance = new Xfer3270(this);
        }
        return xfer3270Instance;
    }

    /**
     * Downloads a file from the mainframe to the local filesystem.
     * <p>
     * This is a convenience overload that delegates to
     * {@link #ReceiveFile(String, String, String)}.
     *
     * @param hostFilename  the source file on the mainframe
     * @param localFilename the destination path on the local filesystem
     */
    public void getFile(String hostFilename, String localFilename) {
        // The return code is discarded; failures are reported only through listener events.
        ReceiveFile(localFilename, hostFilename, "");
    }

    /**
     * Downloads a file from the mainframe with command-specific options.
     *
     * @param hostFilename  the source file on the mainframe
     * @param localFilename the destination path on the local filesystem
     * @param fileCommand   the FILECMD string (e.g., "ASCII CRLF")
     */
    public void getFile(String hostFilename, String localFilename, String fileCommand) {
        ReceiveFile(localFilename, hostFilename, fileCommand);
    }

    /**
     * Downloads a file from the mainframe to the local filesystem.
     * <p>
     * Sets the translator code page if one is given, then delegates to
     * {@link #ReceiveFile(String, String, String)}.
     *
     * @param hostFilename  the source file on the mainframe
     * @param localFilename the destination path on the local filesystem
     * @param fileCommand   the technical FILECMD string (e.g., "ASCII CRLF")
     * @param lrecl         the record length (not used)
     * @param codePage      the translation code page
     * @param xferEvent     the optional listener for transfer progress and completion events
     */
    public void getFile(String hostFilename, String localFilename, String fileCommand,
                        int lrecl, String codePage, ECLXferListener xferEvent) {
        if (xferEvent != null) {
            addXferListener(xferEvent);
        }
        if (codePage != null && !codePage.trim().isEmpty() && translator != null) {
            // Changes the shared translator, so the new code page also applies to later transfers
            // and to any other user of the translator.
            translator.setCodePage(codePage);
        }
        ReceiveFile(localFilename, hostFilename, fileCommand);
    }

    /**
     * Downloads a file using the specified configuration.
     *
     * @param config    the technical file transfer configuration objects
     * @param xferEvent the optional transfer event listener
     */
    public void getFile(FTConfig config, ECLXferListener xferEvent) {
        if (xferEvent != null) {
            addXferListener(xferEvent);
        }
        if (config != null) {
            // Unlike the string overloads, a blank code page here is passed through to the
            // translator.
            if (config.getCodePage() != null && translator != null) {
                translator.setCodePage(config.getCodePage());
            }
            startTransferInternal(config);
        }
    }

    /**
     * Uploads a local file to the mainframe.
     * <p>
     * This is a convenience overload that delegates to
     * {@link #SendFile(String, String, String)}.
     *
     * @param localFilename the source file on the local filesystem
     * @param hostFilename  the destination path on the mainframe
     */
    public void putFile(String localFilename, String hostFilename) {
        SendFile(localFilename, hostFilename, "");
    }

    /**
     * Uploads a local file to the mainframe with command-specific options.
     *
     * @param localFilename the source file on the local filesystem
     * @param hostFilename  the destination path on the mainframe
     * @param fileCommand   the FILECMD string (e.g., "ASCII CRLF")
     */
    public void putFile(String localFilename, String hostFilename, String fileCommand) {
        SendFile(localFilename, hostFilename, fileCommand);
    }

    /**
     * Uploads a local file to the mainframe.
     * <p>
     * Sets the translator code page if one is given, then delegates to
     * {@link #SendFile(String, String, String)}.
     *
     * @param localFilename the source file on the local filesystem
     * @param hostFilename  the destination path on the mainframe
     * @param fileCommand   the technical FILECMD string
     * @param lrecl         the record length (not used)
     * @param codePage      the translation code page
     * @param xferEvent     the optional transfer event listener
     */
    public void putFile(String localFilename, String hostFilename, String fileCommand,
                        int lrecl, String codePage, ECLXferListener xferEvent) {
        if (xferEvent != null) {
            addXferListener(xferEvent);
        }
        if (codePage != null && !codePage.trim().isEmpty() && translator != null) {
            translator.setCodePage(codePage);
        }
        SendFile(localFilename, hostFilename, fileCommand);
    }

    /**
     * Uploads a file using the specified configuration.
     *
     * @param config    the technical file transfer configuration objects
     * @param xferEvent the optional transfer event listener
     */
    public void putFile(FTConfig config, ECLXferListener xferEvent) {
        if (xferEvent != null) {
            addXferListener(xferEvent);
        }
        if (config != null) {
            if (config.getCodePage() != null && translator != null) {
                translator.setCodePage(config.getCodePage());
            }
            startTransferInternal(config);
        }
    }

    /**
     * Cancels the current file transfer.
     *
     * @return always 0
     */
    public int Cancel() {
        cancelTransfer();
        return 0;
    }

    /**
     * Cancels the current file transfer.
     */
    public void cancelTransfer() {
        // Cancel has an effect only in AWAIT_ACK or RUNNING. A running DFT transfer stays in
        // ABORT_WAIT until the host's next request, which FTDft answers with an error reply so the
        // host hears of it; otherwise the state ends at NONE here.
        if (state == FTConstants.FTState.RUNNING || state == FTConstants.FTState.AWAIT_ACK) {
            log.info("ECLXfer: User cancelled file transfer");
            setState(FTConstants.FTState.ABORT_WAIT);
            // Event type 5 with error 6 marks a user cancel, so listeners can tell it apart from
            // an abort, which is type 4.
            fireEvent(5, 6,
                    "Transfer cancelled by user");
            if (activeMode == Mode.DFT) return;
            // Passing false also deletes a partial received file unless the transfer was
            // appending.
            cleanupHandlers(false);
            setState(FTConstants.FTState.NONE);
        }
    }

    // === Transfer Configuration ===

    /**
     * Set the MTU (Maximum Transmission Unit) size for DFT transfers.
     * This configures the buffer size for DATA frames.
     *
     * @param mtuSize the MTU size in bytes (min: 256, max: 32768)
     */
    public void setMTUSize(int mtuSize) {
        // Clamped, not rejected. For example, 100 becomes 256 and 65536 becomes 32768.
        this.customMtuSize = Math.max(256, Math.min(32768, mtuSize));
        // Also update the DFT handler if one exists
        if (dftHandler != null) {
            dftHandler.setMTUSize(customMtuSize);
        }
    }

    /**
     * Get the current MTU size configuration.
     *
     * @return the MTU size in bytes
     */
    public int getMTUSize() {
        return customMtuSize;
    }

    /**
     * Checks if a transfer is in progress.
     *
     * @return true if transfer is active
     */
    public boolean isTransferActive() {
        // Any state other than NONE counts as active, including the abort states.
        return state != FTConstants.FTState.NONE;
    }

    /**
     * Gets the current transfer state.
     *
     * @return 2 while awaiting acknowledgement or running, 4 while aborting, otherwise 0
     */
    public int getTransferState() {
        switch (state) {
            case NONE:
                return 0;
            case AWAIT_ACK:
            case RUNNING:
                return 2;
            case ABORT_WAIT:
            case ABORT_SENT:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Gets the number of bytes transferred so far.
     *
     * @return bytes transferred
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * Gets the total number of bytes expected in this transfer.
     *
     * @return total bytes expected, or 0 if unknown
     */
    public long getTransferTotalBytes() {
        // Explicit total first, then the DFT handler's estimate, then, only on a send, the current
        // local file size.
        if (totalBytes > 0) return totalBytes;
        if (dftHandler != null && dftHandler.getEstimatedTotalBytes() > 0) {
            return dftHandler.getEstimatedTotalBytes();
        }
        if (localFile != null && localFile.exists() && currentConfig != null && currentConfig.isSend()) {
            return localFile.length();
        }
        return 0;
    }

    /**
     * Gets a list of CMS directory entries parsed by {@link CMSDirectoryParser}.
     *
     * @param path the input passed to the parser
     * @return a list of CMS directory entries
     */
    public List<CMSDirectoryEntry> getCmsDirectory(String path) {
        return CMSDirectoryParser.parse(path);
    }

    /**
     * Gets a list of TSO directory entries parsed by {@link TSODirectoryParser}.
     *
     * @param path the input passed to the parser
     * @return a list of TSO directory entries
     */
    public List<TSODirectoryEntry> getTsoDirectory(String path) {
        return TSODirectoryParser.parse(path);
    }

    /**
     * Gets a list of files from the host system.
     * This is a convenience method that handles both CMS and TSO paths
     * and notifies the callback once the directory is loaded.
     *
     * @param path the path pattern
     * @param entries the list to populate with directory entries
     * @param callback the callback to notify when loading is complete
     */
    public void getFiles(String path, List<HostDirectoryEntry> entries,
                         FileTransferHostDirectoryInterface callback) {
        // Dispatch logic based on path format
        try {
            // Paths containing a parenthesis, EXEC or FILELIST are parsed as CMS; everything else,
            // including null, is parsed as TSO.
            if (path != null && (path.contains("(") || path.contains("EXEC") || path.contains("FILELIST"))) {
                List<CMSDirectoryEntry> cmsEntries = getCmsDirectory(path);
                if (entries != null) {
                    entries.addAll(cmsEntries);
                }
                if (callback != null) {
                    callback.onDirectoryLoaded(cmsEntries);
                }
            } else {
                List<TSODirectoryEntry> tsoEntries = getTsoDirectory(path);
                if (entries != null) {
                    entries.addAll(tsoEntries);
                }
                if (callback != null) {
                    callback.onDirectoryLoaded(tsoEntries);
                }
            }
        } catch (Exception e) {
            // A parser failure goes to the callback and is never thrown to the caller.
            if (callback != null) {
                callback.onDirectoryError("Error loading directory: " + e.getMessage());
            }
        }
    }

    /**
     * Gets a list of files from the host system.
     *
     * @param path the path pattern
     * @param callback the callback to notify when loading is complete
     */
    public void getFiles(String path, FileTransferHostDirectoryInterface callback) {
        getFiles(path, (List<HostDirectoryEntry>) null, callback);
    }

    /**
     * Gets a list of files from the host system and downloads them to a local directory.
     *
     * @param path the path pattern
     * @param localDirectory the local directory to save files to
     * @param callback the callback to notify when loading is complete
     */
    public void getFiles(String path, final String localDirectory,
                         final FileTransferHostDirectoryInterface callback) {
        // A temporary list is passed so that entries reach the inner callback; the caller receives
        // them only through its own callback.
        getFiles(path, new ArrayList<HostDirectoryEntry>(), new FileTransferHostDirectoryInterface() {
            @Override
            public void onDirectoryLoaded(List<? extends HostDirectoryEntry> entries) {
                if (localDirectory != null && entries != null) {
                    File dir = new File(localDirectory);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    for (HostDirectoryEntry entry : entries) {
                        String filename = entry.getName();
                        if (entry instanceof CMSDirectoryEntry) {
                            CMSDirectoryEntry cmsEntry = (CMSDirectoryEntry) entry;
                            // A CMS entry is saved locally as filename.filetype instead of under
                            // its host name.
                            filename = cmsEntry.getFilename() + "." + cmsEntry.getFiletype();
                        }
                        File localFile = new File(dir, filename);
                        // Names that resolve outside the target directory, or to the directory
                        // itself, are skipped so that host-supplied names cannot write elsewhere.
                        if (!isWithinDirectory(dir, localFile)) {
                            log.warning("Skipping host file outside local directory: " + entry.getName());
                            continue;
                        }
                        // Each file is started in turn, but startTransferInternal refuses while
                        // the previous transfer is not NONE, so only the first may actually start.
                        ReceiveFile(localFile.getAbsolutePath(), entry.getName(), "ASCII CRLF");
                    }
                }
                if (callback != null) {
                    callback.onDirectoryLoaded(entries);
                }
            }

            @Override
            public void onDirectoryError(String error) {
                if (callback != null) {
                    callback.onDirectoryError(error);
                }
            }
        });
    }

    /**
     * Gets the files from the host system and collects their names.
     *
     * @param path the path pattern
     * @param startIndex the starting index (not used)
     * @param count the number of items to retrieve (not used)
     * @param outLocal vector to store local names
     * @param outHost vector to store host names
     * @param callback the callback to notify when loading is complete
     */
    public void getFiles(String path, int startIndex, int count,
                         final Vector<String> outLocal, final Vector<String> outHost,
                         final FileTransferHostDirectoryInterface callback) {
        getFiles(path, new ArrayList<HostDirectoryEntry>(), new FileTransferHostDirectoryInterface() {
            @Override
            public void onDirectoryLoaded(List<? extends HostDirectoryEntry> entries) {
                if (entries != null) {
                    for (HostDirectoryEntry entry : entries) {
                        if (outHost != null) outHost.add(entry.getName());
                        // The local list receives the host name unchanged.
                        if (outLocal != null) outLocal.add(entry.getName()); // Simplified
                    }
                }
                if (callback != null) {
                    callback.onDirectoryLoaded(entries);
                }
            }

            @Override
            public void onDirectoryError(String error) {
                if (callback != null) {
                    callback.onDirectoryError(error);
                }
            }
        });
    }

    /**
     * Resends the containing inbound data (Data buffer) again to host.
     * Just used for 3270 FT DFT.
     *
     * @return true if successful
     */
    public boolean resendInboundDataBufferToHost() {
        if (dftHandler != null) {
            return dftHandler.resendInboundDataBufferToHost();
        }
        return false;
    }

    /**
     * Create a new CMS directory entry.
     *
     * @param filename the filename
     * @param filetype the filetype
     * @param filemode the filemode
     * @return the new CMS directory entry
     */
    public CMSDirectoryEntry createNewCmsDirectoryEntry(String filename, String filetype, String filemode) {
        return new CMSDirectoryEntry(filename, filetype, filemode);
    }

    /**
     * Create a new TSO directory entry.
     *
     * @param name the name
     * @return the new TSO directory entry
     */
    public TSODirectoryEntry createNewTSODirectoryEntry(String name) {
        return new TSODirectoryEntry(name);
    }

    /**
     * Gets the CMSPrintXfer submodule for print dataset operations.
     *
     * @return the CMSPrintXfer handler
     */
    public CMSPrintXfer getCMSPrintXfer() {
        if (cmsPrintXfer == null) {
            cmsPrintXfer = new CMSPrintXfer(this, translator);
        }
        return cmsPrintXfer;
    }

    /**
     * Reads the local file, passes its data through {@link #doBIDICompress(byte[])}
     * and writes the result back to the same file.
     *
     * @param localFile    the local file
     * @param isHostOutput not used
     * @throws IOException I/O exception
     */
    public void doBIDIsaveLocalFile(File localFile, boolean isHostOutput) throws IOException {
        if (localFile != null && localFile.exists()) {
            // The whole file is read into memory and rewritten in place.
            byte[] bidiRemapData = doBIDICompress(Files.readAllBytes(localFile.toPath()));
            Files.write(localFile.toPath(), bidiRemapData);
        }
    }

    /**
     * Returns the given data unchanged.
     *
     * @param rawData raw data
     * @return the same data, or an empty byte array if the input is null
     */
    public byte[] doBIDICompress(byte[] rawData) {
        if (rawData == null) {
            return new byte[0];
        }
        return rawData;
    }

    // === Internal Methods ===

    private static boolean isWithinDirectory(File dir, File file) {
        try {
            java.nio.file.Path base = dir.getCanonicalFile().toPath();
            java.nio.file.Path target = file.getCanonicalFile().toPath();
            // Canonical paths resolve ".." and symbolic links before the prefix check. The
            // equality test excludes the directory itself.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    private int startTransferInternal(FTConfig config) {
        // Only one transfer at a time; code 1 here has no event, unlike the later failures.
        if (state != FTConstants.FTState.NONE) {
            log.warning("Transfer already in progress");
            return 1;
        }

        // Validate
        String validationError = config.validate();
        if (validationError != null) {
            log.warning("Validation failed: " + validationError);
            fireEvent(4, 3, validationError);
            return 3;
        }

        currentConfig = config;
        // The local filename is taken from the config even for receives, where the file may not
        // exist yet.
        localFile = new File(config.getLocalFilename());
        activeMode = Mode.UNKNOWN;
        bytesTransferred = 0;
        // On a receive the total starts at 0 and is left to the DFT estimate.
        totalBytes = (config.isSend() && localFile.exists()) ? localFile.length() : 0;

        // Auto-detect DBCS mode from translator's codepage if not explicitly set
        if (!config.isDbcs() && translator != null && translator.getCodePage() != null) {
            // DBCS is only ever switched on here, never off. An explicit setting in the config is
            // kept.
            if (translator.getCodePage().isDBCS()) {
                config.setDbcs(true);
            }
        }

        // Wait for keyboard to be unlocked before sending the Transfer Command
        waitForKeyboardUnlock(2000);

        // If CLEAR is requested and we're not in NVT mode, send the CLEAR AID
        if (config.isClear() && input != null && !input.isNvtMode()) {
            // Skipped in NVT mode, which has no 3270 AID keys.
            input.sendAid(0x6D); // CLEAR
            // Small delay to allow host to respond before the command prompt
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
            }
            // Wait for the keyboard to unlock again
            waitForKeyboardUnlock(2000);
        }

        String command = config.buildCommand();
        log.info("ECLXfer: initiating transfer: " + command);

        // Check the input field capacity before sending
        int capacity = input != null ? input.kybdPrime() : 0;
        // Refuses before entering AWAIT_ACK, so a command too long for the input field leaves the
        // state at NONE.
        if (input != null && capacity < command.length()) {
            fireEvent(4, 1, "Input field capacity insufficient for command (" + capacity + " chars)");
            return 1;
        }

        // The state is set before typing, so a host response arriving during emulateInput already
        // finds AWAIT_ACK.
        setState(FTConstants.FTState.AWAIT_ACK);
        fireEvent(1, 0, "Transfer initiated");

        // Type the Transfer Command via keyboard emulation
        if (input != null) {
            // The newline acts as the Enter key that submits the command.
            input.emulateInput(command + "\n");
        }

        // 0 means the command was sent, not that the transfer finished; completion comes later
        // through listener events.
        return 0;
    }

    /**
     * Helper to wait for the keyboard to be unlocked.
     *
     * @param timeoutMs maximum time to wait in milliseconds
     */
    private void waitForKeyboardUnlock(long timeoutMs) {
        if (input == null) return;
        long start = System.currentTimeMillis();
        while (input.isKeyboardLocked() && (System.currentTimeMillis() - start) < timeoutMs) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting early, so the caller proceeds with
                // the keyboard possibly still locked.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void parseOptionsIntoConfig(FTConfig config, String options) {
        if (options == null || options.trim().isEmpty()) {
            return;
        }

        config.parseOptions(options);
    }

    /**
     * Called when the screen is updated - routes to appropriate FT handler.
     */
    public void onScreenUpdated() {
        // Screen updates go to CUT processing until DFT is established, because the mode is
        // unknown before the host answers.
        if (activeMode == Mode.CUT || activeMode == Mode.UNKNOWN) {
            if (state == FTConstants.FTState.AWAIT_ACK ||
                    state == FTConstants.FTState.RUNNING ||
                    state == FTConstants.FTState.ABORT_WAIT) {
                cutHandler.processScreenUpdate();
            }
        }
    }

    private void cleanupHandlers(boolean success) {
        if (cutHandler != null) {
            cutHandler.cleanup();
        }
        if (dftHandler != null) {
            dftHandler.cleanup();
        }

        // Delete local file on failure for receive operations, once a mode has opened it
        if (!success && activeMode != Mode.UNKNOWN && currentConfig != null && currentConfig.isReceive() && !currentConfig.isAppend()) {
            if (localFile != null && localFile.exists()) {
                localFile.delete();
            }
        }
    }

    // === FTCutListener Implementation ===

    @Override
    public void onCutRunning() {
        handleTransferRunning(Mode.CUT);
    }

    // === FTDftListener Implementation ===

    @Override
    public void onDftRunning() {
        handleTransferRunning(Mode.DFT);
    }

    private void handleTransferRunning(Mode mode) {
        // With no transfer set up the state stays NONE, and FTDft refuses the host's Open.
        if (state == FTConstants.FTState.NONE) return;
        // Only the first running callback opens the local file; later ones just refresh the state
        // and the event.
        if (activeMode == Mode.UNKNOWN) {
            activeMode = mode;
            log.info("ECLXfer mode established: " + activeMode);
            // Initialize the appropriate handler
            try {
                if (activeMode == Mode.DFT) {
                    dftHandler.initTransfer(localFile);
                } else {
                    cutHandler.initTransfer(localFile);
                }
            } catch (IOException e) {
                log.warning("Failed to open local file: " + e.getMessage());
                // After this abort the state is NONE, so returning here skips setting RUNNING.
                onTransferAborted("Failed to open local file: " + e.getMessage());
                return;
            }
        }
        setState(FTConstants.FTState.RUNNING);
        fireEvent(2, 0, "Transfer running");
    }

    @Override
    public void onTransferComplete(String message) {
        // A null message means success; any text is treated as the failure reason.
        boolean success = (message == null);
        FTConfig ended = currentConfig;
        cleanupHandlers(success);
        setState(FTConstants.FTState.NONE);
        activeMode = Mode.UNKNOWN;
        fireEvent(3,
                success ? 0 : 1,
                success ? "Transfer complete" : message);
        // Cleared after the event so that listeners still get the host filename; a transfer a
        // listener has started meanwhile keeps its own.
        if (currentConfig == ended) currentConfig = null;
    }

    @Override
    public void onTransferAborted(String reason) {
        FTConfig ended = currentConfig;
        cleanupHandlers(false);
        setState(FTConstants.FTState.NONE);
        activeMode = Mode.UNKNOWN;
        fireEvent(4, 1, reason);
        if (currentConfig == ended) currentConfig = null;
    }

    @Override
    public void onBytesTransferred(long bytes) {
        // This is the absolute count reported by the handler, not an increment.
        bytesTransferred = bytes;
        fireEvent(2, 0, bytes + " bytes transferred");
    }

    // === FTCutListener/FTDftListener Common ===

    @Override
    public FTConstants.FTState getCurrentState() {
        return state;
    }

    @Override
    public void setState(FTConstants.FTState newState) {
        this.state = newState;
    }

    @Override
    public FTConfig getConfig() {
        return currentConfig;
    }

    @Override
    public File getLocalFile() {
        return localFile;
    }
}
