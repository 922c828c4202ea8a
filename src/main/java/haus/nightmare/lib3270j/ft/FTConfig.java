/*
 * Holds the settings for one IND$FILE-style host file transfer and turns them into the host
 * command line. Values arrive through typed setters, string setters that parse loosely, or
 * parseOptions, which scans a free-form option string. validate checks the host file name against
 * TSO or CMS naming rules and may switch the host type from TSO to CMS on the way. buildCommand
 * then reads the same fields to emit TSO-style or parenthesised CMS/CICS-style options. Calling
 * validate before buildCommand can therefore change the command prefix and option syntax. The
 * object is mutable and has no internal synchronisation.
 */
package haus.nightmare.lib3270j.ft;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates all configurable options for IND$FILE file transfer operations.
 *
 * IND$FILE is the 3270 file transfer utility used by VM/CMS and TSO hosts.
 * It supports both text (ASCII/EBCDIC) and binary file transfers.
 */
public class FTConfig {

    public enum HostType {
        TSO, CMS, CICS
    }

    public enum RecordFormat {
        DEFAULT,  // Let host decide
        FIXED,    // F
        VARIABLE, // V
        UNDEFINED // U
    }

    public enum AllocationUnit {
        DEFAULT,
        TRACKS,
        CYLINDERS,
        AVBLOCK
    }

    public enum Direction {
        RECEIVE,  // Host to local (PC)
        SEND      // Local (PC) to Host
    }

    public enum TransferMode {
        ASCII,
        BINARY
    }

    public enum CrAction {
        ADD,
        REMOVE,
        KEEP
    }

    public enum ExistAction {
        KEEP,
        REPLACE,
        APPEND
    }

    /**
     * Accepts both "RECFM(FB)" and "RECFM FB" in any case; group 1 holds the format token, which
     * setRecfm(String) reduces to its first letter, so "RECFM(FB)" becomes FIXED.
     */
    private static final Pattern RECFM_PATTERN = Pattern.compile(
            "(?i)RECFM[\\s\\(]+([FVU]|FB|VB|VBS|FBS|FIXED|VARIABLE|UNDEFINED)\\)?");
    private static final Pattern LRECL_PATTERN = Pattern.compile(
            "(?i)LRECL[\\s\\(]+(\\d+)\\)?");
    /**
     * The word boundary stops BLOCK from matching inside a longer word such as AVBLOCK, so
     * "AVBLOCK(800)" does not set blksize.
     */
    private static final Pattern BLK_PATTERN = Pattern.compile(
            "(?i)\\b(?:BLKSIZE|BLOCK)[\\s\\(]+(\\d+)\\)?");
    /**
     * Captures up to three numbers separated by blanks or commas; for "SPACE(10,5,2)" the groups
     * are 10, 5 and 2, and missing groups are null.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile(
            "(?i)SPACE[\\s\\(]+(\\d+)(?:[\\s,]+(\\d+))?(?:[\\s,]+(\\d+))?\\)?");
    private static final Pattern DIR_PATTERN = Pattern.compile(
            "(?i)(?:DIR|DIRECTORY)[\\s\\(]+(\\d+)\\)?");
    private static final Pattern AVB_PATTERN = Pattern.compile(
            "(?i)AVBLOCK[\\s\\(]+(\\d+)\\)?");
    /**
     * Group 1 is stored as the code page unchanged, including case, and isDbcsCodePage later reads
     * it to pick the program name.
     */
    private static final Pattern CP_PATTERN = Pattern.compile(
            "(?i)CODEPAGE[\\s\\(]+([A-Za-z0-9_-]+)\\)?");
    /**
     * BUFFERSIZE, MTU and BUFSIZE are aliases, and the value passes through setDftBufferSize, so
     * it is clamped like any other buffer size.
     */
    private static final Pattern MTU_PATTERN = Pattern.compile(
            "(?i)(?:BUFFERSIZE|MTU|BUFSIZE)[\\s\\(]+(\\d+)\\)?");

    // Core settings
    private String hostFilename;
    private String localFilename;
    /**
     * These defaults describe an ASCII receive from TSO that strips carriage returns and
     * translates characters.
     */
    private Direction direction = Direction.RECEIVE;
    private HostType hostType = HostType.TSO;
    private TransferMode transferMode = TransferMode.ASCII;
    private CrAction crAction = CrAction.REMOVE;
    private boolean remapFlag = true;
    private ExistAction existAction = ExistAction.KEEP;
    /**
     * Because this starts true, isOverwrite reports true whatever existAction holds, until
     * setOverwrite(false) is called.
     */
    private boolean allowLocalOverwrite = true;

    private boolean unicode = false;          // UNICODE option
    /**
     * buildCommand writes UTF-8 only when this is exactly 1; any other value, including
     * out-of-range ones, is written as UCS2.
     */
    private int unicodeType = 0;              // 0=UCS2, 1=UTF8
    private String programName = null;        // Override IND$FILE program name
    private boolean dbcs = false;             // Force DBCS program name (APVUFILE)
    private boolean optionNew = false;        // NEW option
    private boolean clear = true;             // Clear screen before transfer
    private boolean optionNoso = false;       // NOSO option

    // Formatting options
    private RecordFormat recfm = RecordFormat.DEFAULT;
    private AllocationUnit units = AllocationUnit.DEFAULT;
    private int lrecl = 0;       // 0 = not specified
    private int blksize = 0;     // 0 = not specified
    private int primarySpace = 0;
    private int secondarySpace = 0;
    private int directoryBlocks = 0;
    private int avblock = 0;

    // Buffer size
    private int dftBufferSize = 2500;
    /**
     * setOtherOptions stores null for blank input, so buildCommand sees either null or a trimmed,
     * non-empty string.
     */
    private String otherOptions = null; // Arbitrary trailing options string

    // Charset
    private String codePage = null; // Host code page

    public FTConfig() {
    }

    // Queries

    public boolean isReceive() {
        return direction == Direction.RECEIVE;
    }

    public boolean isSend() {
        return direction == Direction.SEND;
    }

    public boolean isAscii() {
        return transferMode == TransferMode.ASCII;
    }

    public boolean isBinary() {
        return transferMode == TransferMode.BINARY;
    }

    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    public int getUnicodeType() {
        return unicodeType;
    }

    public void setUnicodeType(int unicodeType) {
        this.unicodeType = unicodeType;
    }

    /**
     * True only in ASCII mode with crAction ADD or REMOVE; in BINARY mode it is false whatever
     * crAction holds.
     */
    public boolean isCrFlag() {
        return isAscii() && crAction != CrAction.KEEP;
    }

    public boolean isAppend() {
        return existAction == ExistAction.APPEND;
    }

    /**
     * Either flag is enough: an overwrite allowed by setOverwrite or an existAction of REPLACE.
     */
    public boolean isOverwrite() {
        return allowLocalOverwrite || existAction == ExistAction.REPLACE;
    }

    public boolean isOptionNew() {
        return optionNew;
    }

    public void setOptionNew(boolean optionNew) {
        this.optionNew = optionNew;
    }

    public boolean isOptionNoso() {
        return optionNoso;
    }

    public void setOptionNoso(boolean optionNoso) {
        this.optionNoso = optionNoso;
    }

    public boolean isDbcs() {
        return dbcs;
    }

    public void setDbcs(boolean dbcs) {
        this.dbcs = dbcs;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    /**
     * Gets the program name to use for file transfer.
     * If explicitly set, returns that. Otherwise returns IND$FILE or APVUFILE
     * based on the DBCS flag or a DBCS code page.
     */
    public String getProgramName() {
        // A blank or whitespace-only override is ignored, and the override wins over DBCS
        // detection, so setting "IND$FILE" keeps that name even with code page 939.
        if (programName != null && !programName.trim().isEmpty()) {
            return programName.trim();
        }
        if (dbcs || isDbcsCodePage(codePage)) {
            return "APVUFILE";
        }
        return "IND$FILE";
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * Returns true if the given code page is a DBCS code page.
     */
    private static boolean isDbcsCodePage(String cp) {
        // Strips an optional CP prefix in any case before comparing, so "cp939" and " 939 " both
        // count as DBCS, while null, blank and "1047" do not.
        if (cp == null || cp.trim().isEmpty()) {
            return false;
        }
        String num = cp.trim().toUpperCase();
        if (num.startsWith("CP")) {
            num = num.substring(2);
        }
        return num.equals("930") || num.equals("939") || num.equals("935")
                || num.equals("1388") || num.equals("933") || num.equals("937")
                || num.equals("1371");
    }

    // Accessors

    public String getHostFilename() {
        return hostFilename;
    }

    public void setHostFilename(String hostFilename) {
        this.hostFilename = hostFilename;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    public void setLocalFilename(String localFilename) {
        this.localFilename = localFilename;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public HostType getHostType() {
        return hostType;
    }

    public void setHostType(HostType hostType) {
        this.hostType = hostType;
    }

    public TransferMode getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(TransferMode transferMode) {
        this.transferMode = transferMode;
    }

    public CrAction getCrAction() {
        return crAction;
    }

    public void setCrAction(CrAction crAction) {
        this.crAction = crAction;
    }

    public boolean isRemapFlag() {
        return remapFlag;
    }

    public void setRemapFlag(boolean remapFlag) {
        this.remapFlag = remapFlag;
    }

    public ExistAction getExistAction() {
        return existAction;
    }

    public void setExistAction(ExistAction existAction) {
        this.existAction = existAction;
    }

    public RecordFormat getRecfm() {
        return recfm;
    }

    public void setRecfm(RecordFormat recfm) {
        this.recfm = recfm;
    }

    public AllocationUnit getUnits() {
        return units;
    }

    public void setUnits(AllocationUnit units) {
        this.units = units;
    }

    public int getLrecl() {
        return lrecl;
    }

    public void setLrecl(int lrecl) {
        this.lrecl = lrecl;
    }

    public int getBlksize() {
        return blksize;
    }

    public void setBlksize(int blksize) {
        this.blksize = blksize;
    }

    public int getPrimarySpace() {
        return primarySpace;
    }

    public void setPrimarySpace(int primarySpace) {
        this.primarySpace = primarySpace;
    }

    public int getSecondarySpace() {
        return secondarySpace;
    }

    public void setSecondarySpace(int secondarySpace) {
        this.secondarySpace = secondarySpace;
    }

    public int getDirectoryBlocks() {
        return directoryBlocks;
    }

    /**
     * Sets directory blocks, clamping negative values to zero.
     */
    public void setDirectoryBlocks(int directoryBlocks) {
        // Negative counts become 0, which buildCommand treats as no directory blocks.
        this.directoryBlocks = Math.max(0, directoryBlocks);
    }

    /**
     * String overload. Blank or unparsable values default to zero.
     */
    public void setDirectoryBlocks(String directoryBlocks) {
        // Null, blank, non-numeric or int-overflowing text all become 0, and negative numbers are
        // clamped to 0, so this overload never throws on bad input.
        if (directoryBlocks == null || directoryBlocks.trim().isEmpty()) {
            this.directoryBlocks = 0;
            return;
        }
        try {
            this.directoryBlocks = Math.max(0, Integer.parseInt(directoryBlocks.trim()));
        } catch (NumberFormatException e) {
            this.directoryBlocks = 0;
        }
    }

    public int getAvblock() {
        return avblock;
    }

    public void setAvblock(int avblock) {
        this.avblock = avblock;
    }

    public int getDftBufferSize() {
        return dftBufferSize;
    }

    /**
     * Sets the default (MTU) buffer size in bytes. Clamped to the range
     * [256, 32768].
     */
    public void setDftBufferSize(int dftBufferSize) {
        // For example, 100 becomes 256, 65535 becomes 32768, and 4096 is kept.
        this.dftBufferSize = Math.max(256, Math.min(32768, dftBufferSize));
    }

    public String getOtherOptions() {
        return otherOptions;
    }

    public void setOtherOptions(String otherOptions) {
        // Trimming here means the option string is appended to the command without leading or
        // trailing blanks.
        this.otherOptions = (otherOptions == null || otherOptions.trim().isEmpty())
                ? null : otherOptions.trim();
    }

    /**
     * Passing false leaves existAction as it was, so this cannot undo APPEND; only setExistAction
     * can.
     */
    public void setAppend(boolean append) {
        if (append) {
            this.existAction = ExistAction.APPEND;
        }
    }

    public void setOverwrite(boolean overwrite) {
        this.allowLocalOverwrite = overwrite;
    }

    public String getCodePage() {
        return codePage;
    }

    public void setCodePage(String codePage) {
        this.codePage = codePage;
    }

    // Boolean convenience setters

    public void setReceive(boolean receive) {
        setDirection(receive ? Direction.RECEIVE : Direction.SEND);
    }

    public void setAscii(boolean ascii) {
        setTransferMode(ascii ? TransferMode.ASCII : TransferMode.BINARY);
    }

    /**
     * true maps to REMOVE and false to KEEP, so ADD is reachable only through setCrAction or
     * setting the field directly.
     */
    public void setCrFlag(boolean crFlag) {
        setCrAction(crFlag ? CrAction.REMOVE : CrAction.KEEP);
    }

    public void setRecfm(String recfm) {
        if (recfm == null || recfm.trim().isEmpty()) {
            this.recfm = RecordFormat.DEFAULT;
            return;
        }
        String r = recfm.trim().toUpperCase();
        // Only the first letter decides: "FB" and "FBS" give FIXED, "VB" and "VBS" give VARIABLE,
        // "U" gives UNDEFINED, and anything else, such as "X", gives DEFAULT.
        if (r.startsWith("F") || r.startsWith("FIXED")) {
            this.recfm = RecordFormat.FIXED;
        } else if (r.startsWith("V") || r.startsWith("VAR")) {
            this.recfm = RecordFormat.VARIABLE;
        } else if (r.startsWith("U") || r.startsWith("UNDEF")) {
            this.recfm = RecordFormat.UNDEFINED;
        } else {
            this.recfm = RecordFormat.DEFAULT;
        }
    }

    /**
     * When called from parseOptions the text is a digit-only regex group, so it fails only on int
     * overflow, which yields 0, meaning not specified.
     */
    public void setLrecl(String lrecl) {
        try {
            this.lrecl = Integer.parseInt(lrecl.trim());
        } catch (NumberFormatException e) {
            this.lrecl = 0;
        }
    }

    /**
     * Same rule as setLrecl(String): unparsable text or overflow resets blksize to 0, which
     * buildCommand omits.
     */
    public void setBlksize(String blksize) {
        try {
            this.blksize = Integer.parseInt(blksize.trim());
        } catch (NumberFormatException e) {
            this.blksize = 0;
        }
    }

    /**
     * Blank input leaves all three fields untouched. Parsing stops at the first bad part but keeps
     * earlier assignments: "10,x,2" sets primarySpace to 10 and units to TRACKS, and leaves
     * secondarySpace and directoryBlocks as they were.
     */
    public void setSpace(String space) {
        if (space == null || space.trim().isEmpty()) {
            return;
        }
        String[] parts = space.split(",");
        try {
            if (parts.length > 0 && !parts[0].trim().isEmpty()) {
                this.primarySpace = Integer.parseInt(parts[0].trim());
                // A primary quantity without a unit defaults to TRACKS, so validate's
                // primary-space check applies on a later send.
                if (units == AllocationUnit.DEFAULT) {
                    units = AllocationUnit.TRACKS;
                }
            }
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                this.secondarySpace = Integer.parseInt(parts[1].trim());
            }
            if (parts.length > 2 && !parts[2].trim().isEmpty()) {
                this.directoryBlocks = Math.max(0, Integer.parseInt(parts[2].trim()));
            }
        } catch (NumberFormatException e) {
            // Ignore invalid numbers
        }
    }

    public void setOptions(String options) {
        parseOptions(options);
    }

    /**
     * Each regex uses only its first match, and keyword scans run afterwards on an upper-cased
     * copy. The order sets precedence: SPACE or DIRECTORY may set TRACKS, AVBLOCK overrides it,
     * and the TRACKS/CYLINDERS scan runs last, so "SPACE(10) AVBLOCK(800) CYL" leaves units at
     * CYLINDERS. Fields not mentioned keep their current values, so repeated calls add to earlier
     * ones.
     */
    public void parseOptions(String options) {
        if (options == null || options.trim().isEmpty()) {
            return;
        }
        String opts = options.trim();
        Matcher m;

        m = RECFM_PATTERN.matcher(opts);
        if (m.find()) {
            setRecfm(m.group(1));
        }

        m = LRECL_PATTERN.matcher(opts);
        if (m.find()) {
            setLrecl(m.group(1));
        }

        m = BLK_PATTERN.matcher(opts);
        if (m.find()) {
            setBlksize(m.group(1));
        }

        m = SPACE_PATTERN.matcher(opts);
        // A third SPACE number sets directoryBlocks, and a later DIRECTORY(n) in the same string
        // replaces it.
        if (m.find()) {
            try {
                primarySpace = Integer.parseInt(m.group(1));
                if (m.group(2) != null) {
                    secondarySpace = Integer.parseInt(m.group(2));
                }
                if (m.group(3) != null) {
                    directoryBlocks = Math.max(0, Integer.parseInt(m.group(3)));
                }
                // SPACE(...) defaults to TRACKS
                if (units == AllocationUnit.DEFAULT) {
                    units = AllocationUnit.TRACKS;
                }
            } catch (NumberFormatException e) {
                // Ignore invalid numbers
            }
        }

        // DIRECTORY(n)
        m = DIR_PATTERN.matcher(opts);
        if (m.find()) {
            try {
                directoryBlocks = Math.max(0, Integer.parseInt(m.group(1)));
                if (units == AllocationUnit.DEFAULT) {
                    units = AllocationUnit.TRACKS;
                }
            } catch (NumberFormatException e) {
                // Ignore invalid numbers
            }
        }

        // AVBLOCK
        m = AVB_PATTERN.matcher(opts);
        // AVBLOCK always forces the unit, even over a unit set by SPACE, because avblock is only
        // written out when units is AVBLOCK.
        if (m.find()) {
            try {
                avblock = Integer.parseInt(m.group(1));
                units = AllocationUnit.AVBLOCK;
            } catch (NumberFormatException e) {
                // Ignore invalid numbers
            }
        }

        m = CP_PATTERN.matcher(opts);
        if (m.find()) {
            codePage = m.group(1);
        }

        m = MTU_PATTERN.matcher(opts);
        if (m.find()) {
            try {
                setDftBufferSize(Integer.parseInt(m.group(1)));
            } catch (NumberFormatException e) {
                // Ignore invalid numbers
            }
        }

        // Matching is plain substring containment on the upper-cased string, so TRK or CYL
        // anywhere in the text counts, and TRACKS is tested before CYLINDERS.
        String upper = opts.toUpperCase();
        if (upper.contains("TRACKS") || upper.contains("TRK")) {
            units = AllocationUnit.TRACKS;
        } else if (upper.contains("CYLINDERS") || upper.contains("CYL")) {
            units = AllocationUnit.CYLINDERS;
        }

        // Mode
        if (upper.contains("BINARY")) {
            transferMode = TransferMode.BINARY;
        } else if (upper.contains("ASCII")) {
            transferMode = TransferMode.ASCII;
        }

        if (upper.contains("UNICODE")) {
            unicode = true;
            // Only the first parentheses after the first UNICODE are read: "UNICODE(UTF8)" gives
            // type 1, while "UNICODE" without parentheses, or "UNICODE(UCS2)", gives type 0.
            int idx = upper.indexOf("UNICODE");
            int start = upper.indexOf('(', idx);
            int end = upper.indexOf(')', idx);
            String suffix = "";
            if (start > idx && end > start) {
                suffix = upper.substring(start + 1, end);
            }
            if (suffix.contains("UTF8") || suffix.contains("UTF-8")) {
                unicodeType = 1;
            } else {
                unicodeType = 0;
            }
        }

        // CR flag
        if (upper.contains("NOCRLF")) {
            crAction = CrAction.KEEP;
        } else if (upper.contains("CRLF")) {
            crAction = CrAction.REMOVE;
        }

        // The branches exclude each other, with APPEND ahead of NEW and NEW ahead of
        // REPLACE/OVERWRITE. NEW sets only optionNew and leaves existAction unchanged.
        if (upper.contains("APPEND")) {
            existAction = ExistAction.APPEND;
        } else if (upper.contains("NEW") && !upper.contains("NONEW")) {
            optionNew = true;
        } else if (upper.contains("REPLACE") || upper.contains("OVERWRITE")) {
            existAction = ExistAction.REPLACE;
        }

        if (upper.contains("NOSO")) {
            optionNoso = true;
        }

        // An explicit program name here becomes the override that getProgramName returns before
        // any DBCS detection.
        if (upper.contains("APVUFILE")) {
            programName = "APVUFILE";
        } else if (upper.contains("IND$FILE")) {
            programName = "IND$FILE";
        }

        // CICS outranks CMS/VM, which outranks TSO; if none appears, the host type is unchanged.
        if (upper.contains("CICS")) {
            hostType = HostType.CICS;
        } else if (upper.contains("CMS") || upper.contains("VM")) {
            hostType = HostType.CMS;
        } else if (upper.contains("TSO")) {
            hostType = HostType.TSO;
        }
    }

    // Validation

    public String validate() {
        // Returns the first problem found as a message, or null when the settings pass. Besides
        // checking, it may change hostType, which later changes what buildCommand produces.
        if (hostFilename == null || hostFilename.trim().isEmpty()) {
            return "Host file name is required";
        }
        if (localFilename == null || localFilename.trim().isEmpty()) {
            return "Local file name is required";
        }
        String trimmed = hostFilename.trim();

        if (hostType == HostType.TSO) {
            // A TSO name containing a blank that also reads as a valid CMS identifier, such as
            // "PROFILE EXEC A", switches the host type to CMS so the name is checked and sent in
            // CMS form.
            if (trimmed.contains(" ") && validateCmsFilename(trimmed) == null) {
                hostType = HostType.CMS;
            }
        }

        // CICS names get no syntax check and pass once both names are non-blank.
        if (hostType == HostType.TSO) {
            String error = validateTsoDatasetName(trimmed);
            if (error != null) {
                return error;
            }
            if (isSend()) {
                // Allocation rules apply only to sends, where the host creates the dataset;
                // receives ignore unit and space settings.
                if (units != AllocationUnit.DEFAULT) {
                    if (primarySpace <= 0) {
                        return "Primary space is required when allocation is specified";
                    }
                }
                if (units == AllocationUnit.AVBLOCK && avblock <= 0) {
                    return "Avblock value is required when allocation is AVBLOCK";
                }
            }
        } else if (hostType == HostType.CMS) {
            String error = validateCmsFilename(trimmed);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /**
     * Returns an error message or null. Example: "'USER.DATA(MEM1)'" is fully quoted, so the body
     * is USER.DATA(MEM1); the member MEM1 passes, and USER and DATA each pass as qualifiers,
     * giving null.
     */
    public static String validateTsoDatasetName(String dataset) {
        if (dataset == null || dataset.trim().isEmpty()) {
            return "TSO dataset name is required";
        }
        String raw = dataset.trim();
        // The quote checks below reject names quoted on only one side, such as "'USER.DATA".
        boolean fullyQuoted = raw.startsWith("'") && raw.endsWith("'") && raw.length() >= 2;
        if (raw.startsWith("'") && !raw.endsWith("'")) {
            return "TSO dataset name has mismatched opening quote";
        }
        if (!raw.startsWith("'") && raw.endsWith("'")) {
            return "TSO dataset name has mismatched closing quote";
        }
        String body = fullyQuoted ? raw.substring(1, raw.length() - 1).trim() : raw;
        if (body.isEmpty()) {
            return "TSO dataset name cannot be empty";
        }

        String dataSetNamePart = body;
        int openIdx = body.indexOf('(');
        int closeIdx = body.indexOf(')');
        boolean hasMember = openIdx >= 0 || closeIdx >= 0;
        if (hasMember) {
            // The member must close at the very end and hold at least one character between the
            // parentheses, so "A.B()", "A.B(X" and "A.B(X)Y" are all rejected.
            if (openIdx < 0 || closeIdx < 0 || closeIdx != body.length() - 1 || openIdx >= closeIdx - 1) {
                return "Invalid member specification in TSO dataset name: " + dataset;
            }
            String member = body.substring(openIdx + 1, closeIdx).trim();
            if (member.length() > 8 || !isValidTsoIdentifier(member)) {
                return "Invalid member name '" + member + "' (must be 1-8 alphanumeric/@#$ characters)";
            }
            dataSetNamePart = body.substring(0, openIdx).trim();
        }

        // The 44-character limit is applied to the dataset part only, after any member and
        // surrounding quotes are removed.
        if (dataSetNamePart.length() > 44) {
            return "TSO dataset name exceeds 44 characters: " + dataSetNamePart;
        }

        String[] parts = dataSetNamePart.split("\\.");
        if (parts.length == 0) {
            return "Invalid TSO dataset name: " + dataset;
        }

        // Each dot-separated qualifier must have 1 to 8 characters drawn from letters, digits and
        // @ # $, and must not start with a digit; "A..B" fails on its empty middle qualifier.
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 8) {
                return "TSO qualifier '" + part + "' must be 1-8 characters long";
            }
            if (!isValidTsoIdentifier(part)) {
                return "TSO qualifier '" + part + "' contains invalid characters";
            }
            char firstChar = part.charAt(0);
            if (firstChar >= '0' && firstChar <= '9') {
                return "TSO qualifier '" + part + "' cannot begin with a number";
            }
        }
        return null;
    }

    /**
     * Returns true for an empty string, so callers check length separately; lowercase letters are
     * accepted here as well as uppercase.
     */
    private static boolean isValidTsoIdentifier(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean valid = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '@' || c == '#' || c == '$';
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on runs of whitespace and checks only token count and lengths: "PROFILE EXEC A"
     * passes, "PROFILE" fails for lacking a filetype, and "LONGFILENAME EXEC" fails on the
     * 12-character name.
     */
    public static String validateCmsFilename(String fullName) {
        if (fullName == null || fullName.trim().isEmpty()) {
            return "CMS file identifier is required";
        }
        String[] parts = fullName.trim().split("\\s+");
        if (parts.length < 2 || parts.length > 3) {
            return "CMS file identifier must specify FILENAME and FILETYPE (and optional FILEMODE)";
        }
        if (parts[0].length() > 8) {
            return "CMS filename '" + parts[0] + "' exceeds 8 characters";
        }
        if (parts[1].length() > 8) {
            return "CMS filetype '" + parts[1] + "' exceeds 8 characters";
        }
        if (parts.length == 3 && parts[2].length() > 2) {
            return "CMS filemode '" + parts[2] + "' exceeds 2 characters";
        }
        return null;
    }

    // Command building

    public String buildCommand() {
        StringBuilder cmd = new StringBuilder();
        String ft = getProgramName();

        // The check avoids writing the prefix twice when an overridden program name already begins
        // with "TSO ".
        if (hostType == HostType.TSO && !ft.toUpperCase().startsWith("TSO ")) {
            cmd.append("TSO ");
        }

        cmd.append(ft).append(" ");
        cmd.append(isReceive() ? "GET " : "PUT ");
        cmd.append(hostFilename != null ? hostFilename.trim() : "");

        StringBuilder opts = new StringBuilder();

        // Under TSO and CMS, binary mode adds no mode keyword at all; only CICS gets an explicit
        // BINARY.
        if (isAscii()) {
            opts.append("ASCII");
        } else if (hostType == HostType.CICS) {
            opts.append("BINARY");
        }

        if (isUnicode()) {
            if (opts.length() > 0) {
                opts.append(" ");
            }
            opts.append("UNICODE(").append(unicodeType == 1 ? "UTF-8" : "UCS2").append(")");
        }

        // Under ASCII, crAction ADD and REMOVE both produce CRLF; only KEEP omits it.
        if (isAscii() && isCrFlag()) {
            if (opts.length() > 0) {
                opts.append(" ");
            }
            opts.append("CRLF");
        } else if (hostType == HostType.CICS && !isAscii()) {
            if (opts.length() > 0) {
                opts.append(" ");
            }
            opts.append("NOCRLF");
        }

        if (isOptionNoso()) {
            if (opts.length() > 0) {
                opts.append(" ");
            }
            opts.append("NOSO");
        }

        // Exist-action keywords are written only for sends, with the same APPEND, then NEW, then
        // REPLACE order as parseOptions; REPLACE is never written for CMS.
        if (isSend()) {
            if (isAppend()) {
                if (opts.length() > 0) {
                    opts.append(" ");
                }
                opts.append("APPEND");
            } else if (isOptionNew()) {
                if (opts.length() > 0) {
                    opts.append(" ");
                }
                opts.append("NEW");
            } else if (existAction == ExistAction.REPLACE && hostType != HostType.CMS) {
                if (opts.length() > 0) {
                    opts.append(" ");
                }
                opts.append("REPLACE");
            }
        }

        if (isSend()) {
            if (hostType == HostType.TSO) {
                if (recfm != RecordFormat.DEFAULT) {
                    if (opts.length() > 0) {
                        opts.append(" ");
                    }
                    opts.append("RECFM(");
                    // The enum is written as its single-letter code, so "RECFM(FB)" parsed earlier
                    // comes out as RECFM(F).
                    switch (recfm) {
                        case FIXED:
                            opts.append("F");
                            break;
                        case VARIABLE:
                            opts.append("V");
                            break;
                        case UNDEFINED:
                            opts.append("U");
                            break;
                        default:
                            break;
                    }
                    opts.append(")");
                }
                if (lrecl > 0) {
                    if (opts.length() > 0) {
                        opts.append(" ");
                    }
                    opts.append("LRECL(").append(lrecl).append(")");
                }
                if (blksize > 0) {
                    if (opts.length() > 0) {
                        opts.append(" ");
                    }
                    opts.append("BLKSIZE(").append(blksize).append(")");
                }
                // Example: primary 10, secondary 0, directory 5 and units DEFAULT give
                // "SPACE(10,0,5) TRACKS". The 0 is written so the directory count stays in third
                // position.
                if (units != AllocationUnit.DEFAULT || primarySpace > 0 || directoryBlocks > 0) {
                    AllocationUnit alloc = units != AllocationUnit.DEFAULT ? units : AllocationUnit.TRACKS;
                    if (opts.length() > 0) {
                        opts.append(" ");
                    }
                    opts.append("SPACE(").append(primarySpace);
                    if (secondarySpace > 0 || directoryBlocks > 0) {
                        opts.append(",").append(secondarySpace);
                    }
                    if (directoryBlocks > 0) {
                        opts.append(",").append(directoryBlocks);
                    }
                    opts.append(")");
                    switch (alloc) {
                        case TRACKS:
                            opts.append(" TRACKS");
                            break;
                        case CYLINDERS:
                            opts.append(" CYLINDERS");
                            break;
                        case AVBLOCK:
                            // The avblock value is written only in this case, and validate
                            // requires it to be positive on a TSO send.
                            opts.append(" AVBLOCK(").append(avblock).append(")");
                            break;
                        default:
                            break;
                    }
                }
            } else if (hostType == HostType.CMS) {
                // CMS settings use a blank between keyword and value rather than parentheses;
                // block size and space are not written for CMS.
                if (recfm != RecordFormat.DEFAULT) {
                    if (opts.length() > 0) {
                        opts.append(" ");
                    }
                    opts.append("RECFM ");
                    switch (recfm) {
                        case FIXED:
                            opts.append("F");
                            break;
                        case VARIABLE:
                            opts.append("V");
                            break;
                        default:
                            break;
                    }
                }
                if (lrecl > 0) {
                    if (opts.length() > 0) {
                        opts.append(" ");
                    }
                    opts.append("LRECL ").append(lrecl);
                }
            }
        }

        // Free-form options go last and verbatim, after all generated keywords, with no check for
        // conflicts with them.
        if (otherOptions != null && !otherOptions.trim().isEmpty()) {
            if (opts.length() > 0) {
                opts.append(" ");
            }
            opts.append(otherOptions.trim());
        }

        // CMS and CICS options follow a single opening parenthesis, while TSO options follow a
        // plain blank.
        if (opts.length() > 0) {
            if (hostType != HostType.TSO) {
                cmd.append(" (").append(opts.toString());
            } else {
                cmd.append(" ").append(opts.toString());
            }
        }

        // The final trim removes the trailing blank left after GET or PUT when the host file name
        // is null and there are no options.
        return cmd.toString().trim();
    }
}
