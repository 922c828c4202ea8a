/*
 * Parses TSO data set listings into TSODirectoryEntry objects. parse first splits the text into
 * lines, either at newlines or as fixed 80- or 132-character records, and then tries up to three
 * strategies in order: a LISTCAT scan keyed on catalog entry headers, a LISTDS scan driven by
 * dashed section markers, and a per-line tabular scan. The first strategy that yields any entry
 * wins, and later ones are skipped. All strategies share the static regex patterns and append to
 * one list owned by parse. Fields not found in the text keep their default of null or zero, and
 * several fallbacks test for zero before filling a field.
 */
package haus.nightmare.lib3270j.ft.dir;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for TSO directory listing formats (LISTCAT, LISTDS, tabular).
 * 
 * Example LISTCAT output:
 * NONVSAM --- USER.DATA.FILE
 *   VOLSER------------TK4U01
 * 
 * Example tabular format:
 * USER.DATA.FILE       PS     FB    80   3120
 */
public class TSODirectoryParser {
    
    /**
     * Needs at least two dot-separated qualifiers of uppercase letters, digits, @, # or $, so
     * "USER.DATA" matches but "USER" does not; callers uppercase a token before matching it.
     */
    private static final Pattern DSN_PATTERN = Pattern.compile("([A-Z0-9@#$]+(?:\\.[A-Z0-9@#$]+)+)");
    /**
     * Matches a catalog entry header such as "NONVSAM --- USER.DATA.FILE", capturing the name;
     * unlike DSN_PATTERN it accepts a single-qualifier name. It is used with find, so the keyword
     * may appear anywhere in the line.
     */
    private static final Pattern NONVSAM_PATTERN = Pattern.compile("(?:NONVSAM|CLUSTER|GDG|ALIAS|AIX|PATH)\\s*[-:=]+\\s*([A-Z0-9@#$]+(?:\\.[A-Z0-9@#$]+)*)", Pattern.CASE_INSENSITIVE);
    /**
     * Each field pattern below is a label, then a run of '-', ':' or '=', then the captured value;
     * with find, "VOLSER------------TK4U01" yields TK4U01.
     */
    private static final Pattern VOLSER_PATTERN = Pattern.compile("VOLSER\\s*[-:=]+\\s*([A-Z0-9*@#$&]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RECFM_PATTERN = Pattern.compile("RECFM\\s*[-:=]+\\s*([A-Z0-9,]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The optional prefix lets AVGLRECL and MAXLRECL fill the same field; when both are on one
     * line, find returns whichever comes first.
     */
    private static final Pattern LRECL_PATTERN = Pattern.compile("(?:AVG|MAX)?LRECL\\s*[-:=]+\\s*([0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * CISIZE and BLKSIZE both fill the block size, so VSAM and non-VSAM listings share one field.
     */
    private static final Pattern BLKSIZE_PATTERN = Pattern.compile("(?:CISIZE|BLKSIZE)\\s*[-:=]+\\s*([0-9]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DSORG_PATTERN = Pattern.compile("DSORG\\s*[-:=]+\\s*([A-Z0-9\\-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXTENTS_PATTERN = Pattern.compile("(?:VOL-)?EXTENTS\\s*[-:=]+\\s*([0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Three spellings of the primary allocation are accepted and are used only when no TRACKS or
     * TRKS label is on the same line.
     */
    private static final Pattern SPACE_PRI_PATTERN = Pattern.compile("(?:SPACE-PRI|ALLOC-PRM|ALLOC_PRM)\\s*[-:=]+\\s*([0-9]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPACE_TYPE_PATTERN = Pattern.compile("SPACE-TYPE\\s*[-:=]+\\s*([A-Z]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRACKS_PATTERN = Pattern.compile("(?:TRACKS|TRKS)\\s*[-:=]+\\s*([0-9]+)", Pattern.CASE_INSENSITIVE);
    
    /**
     * Parse TSO directory listing.
     * Handles multiple formats: LISTCAT, LISTDS, tabular.
     */
    public static List<TSODirectoryEntry> parse(String listing) {
        // Each strategy returns early only if it added something, so a strategy that falls through
        // leaves this list empty for the next one.
        List<TSODirectoryEntry> entries = new ArrayList<>();
        
        // Null or whitespace-only input yields an empty, mutable list rather than null.
        if (listing == null || listing.trim().isEmpty()) {
            return entries;
        }
        
        // Lines are split once and reused by every strategy, while the keyword checks below test
        // the whole listing.
        String[] lines = splitIntoLines(listing);
        
        // Try different parsing strategies
        
        // Strategy 1: LISTCAT - Check for VSAM/CATALOG related content
        if (listing.toUpperCase().contains("NONVSAM") || 
            listing.toUpperCase().contains("IN-CAT") ||
            listing.toUpperCase().contains("IDCAMS") ||
            listing.toUpperCase().contains("CLUSTER") ||
            listing.toUpperCase().contains("GDG")) {
            // The keyword test is a plain substring check, so a listing that only mentions CLUSTER
            // also comes here; if no header line matches, nothing is added and parsing continues
            // with LISTDS.
            parseListcat(lines, entries);
            if (!entries.isEmpty()) {
                return entries;
            }
        }
        
        // Strategy 1b: LISTDS output with RECFM/VOLUMES sections
        if (listing.toUpperCase().contains("--RECFM-") || 
            listing.toUpperCase().contains("--VOLUMES--")) {
            // Only reached when the LISTDS section markers appear somewhere in the listing.
            parseListds(lines, entries);
            if (!entries.isEmpty()) {
                return entries;
            }
        }
        
        // Strategy 2: tabular lines containing a data set name
        for (String line : lines) {
            line = line.trim();
            // Banner, separator and prompt lines are dropped; any other line goes to
            // parseTabularLine, which returns null when no token looks like a data set name.
            if (line.isEmpty() || line.startsWith("--") || line.startsWith("==") || line.startsWith("**") ||
                line.startsWith("***") || line.equalsIgnoreCase("READY") ||
                line.toUpperCase().startsWith("READY;") ||
                line.toUpperCase().startsWith("COMMAND") ||
                line.toUpperCase().startsWith("DSLIST") ||
                line.toUpperCase().startsWith("DATA SETS")) {
                continue;
            }
            TSODirectoryEntry entry = parseTabularLine(line);
            if (entry != null) {
                entries.add(entry);
            }
        }
        
        return entries;
    }
    
    /**
     * Split raw content into logical lines.
     * Content without newlines is treated as fixed-length records (80 or 132 bytes).
     */
    private static String[] splitIntoLines(String content) {
        // If content has actual newlines, use them
        if (content.contains("\n") || content.contains("\r")) {
            // Handles both LF and CRLF endings; String.split drops trailing empty strings, so a
            // final newline adds no blank line.
            return content.split("\r?\n");
        }
        
        // Text shorter than one 80-character record becomes a single line.
        if (content.length() < 80) {
            return new String[]{content};
        }
        
        // Use 132 if the length is divisible by 132 but not 80, otherwise 80
        int recordLength = 80;
        // For example, length 264 picks 132 (264 % 80 is 24), while 1320 is divisible by both and
        // keeps 80.
        if (content.length() % 132 == 0 && content.length() % 80 != 0) {
            recordLength = 132;
        }
        
        // Ceiling division keeps a short final record, e.g. 170 characters at 80 per record gives
        // 3 lines, the last 10 characters long.
        int numRecords = (content.length() + recordLength - 1) / recordLength;
        String[] lines = new String[numRecords];
        for (int i = 0; i < numRecords; i++) {
            int start = i * recordLength;
            int end = Math.min(start + recordLength, content.length());
            lines[i] = content.substring(start, end);
        }
        return lines;
    }
    
    /**
     * Runs as a small state machine: a header line flushes the current entry and starts a new one,
     * and later lines fill in its fields. Lines before the first header are ignored. Most fields
     * keep the first value seen, but RECFM is overwritten on every matching line.
     */
    private static void parseListcat(String[] lines, List<TSODirectoryEntry> entries) {
        TSODirectoryEntry current = null;
        // Remembers a SPACE-TYPE value so a SPACE-PRI found on the same or a later line can be
        // scaled; each new header clears it.
        String pendingSpaceType = null;
        
        for (String line : lines) {
            String upper = line.toUpperCase();
            
            // Check for NONVSAM / CLUSTER / GDG header
            Matcher matcher = NONVSAM_PATTERN.matcher(upper);
            // Header detection runs first and ends with continue, so nothing else on a header line
            // is read as an attribute.
            if (matcher.find()) {
                // Save previous entry if exists
                if (current != null && current.getName() != null) {
                    // Ensure extents is at least 1 if tracks > 0
                    if (current.getTracksAllocated() > 0 && current.getExtents() == 0) {
                        current.setExtents(1);
                    }
                    entries.add(current);
                }
                // The name comes from the uppercased line, so stored names are always uppercase.
                current = new TSODirectoryEntry(matcher.group(1));
                
                // Set organization based on type
                if (upper.contains("CLUSTER") || upper.contains("AIX") || upper.contains("PATH")) {
                    // Since DSORG below is only set while still null, this VSAM marking survives
                    // any later DSORG line.
                    current.setDsorg("VSAM");
                }
                pendingSpaceType = null;
                continue;
            }
            
            if (current != null) {
                // VOLSER
                matcher = VOLSER_PATTERN.matcher(upper);
                if (matcher.find()) {
                    // Only the first VOLSER is kept, so further volumes of a multi-volume data set
                    // are not stored.
                    if (current.getVolume() == null) current.setVolume(matcher.group(1));
                }
                
                // RECFM
                matcher = RECFM_PATTERN.matcher(upper);
                if (matcher.find()) {
                    String val = matcher.group(1).toUpperCase();
                    // Blocked checks come first so that "VARIABLE,BLOCKED" becomes VB rather than
                    // V; a value with no known word, such as "FB", is stored unchanged.
                    if (val.contains("VAR") && val.contains("BLOCK")) current.setRecfm("VB");
                    else if (val.contains("FIX") && val.contains("BLOCK")) current.setRecfm("FB");
                    else if (val.contains("VAR")) current.setRecfm("V");
                    else if (val.contains("FIX")) current.setRecfm("F");
                    else if (val.contains("UNDEF")) current.setRecfm("U");
                    else current.setRecfm(val);
                }
                
                // LRECL
                matcher = LRECL_PATTERN.matcher(upper);
                if (matcher.find()) {
                    if (current.getLrecl() == 0) {
                        // A value too large for an int leaves LRECL at zero, so a later LRECL line
                        // can still fill it.
                        try { current.setLrecl(Integer.parseInt(matcher.group(1))); } catch (NumberFormatException e) {}
                    }
                }
                
                // BLKSIZE / CISIZE
                matcher = BLKSIZE_PATTERN.matcher(upper);
                if (matcher.find()) {
                    if (current.getBlksize() == 0) {
                        try { current.setBlksize(Integer.parseInt(matcher.group(1))); } catch (NumberFormatException e) {}
                    }
                }
                
                // DSORG
                matcher = DSORG_PATTERN.matcher(upper);
                if (matcher.find()) {
                    if (current.getDsorg() == null) current.setDsorg(matcher.group(1));
                }
                
                // EXTENTS
                matcher = EXTENTS_PATTERN.matcher(upper);
                if (matcher.find()) {
                    if (current.getExtents() == 0) {
                        // As with LRECL, only the first parseable EXTENTS value is kept.
                        try { current.setExtents(Integer.parseInt(matcher.group(1))); } catch (NumberFormatException e) {}
                    }
                }
                
                // SPACE-TYPE (might appear before SPACE-PRI)
                matcher = SPACE_TYPE_PATTERN.matcher(upper);
                if (matcher.find()) {
                    // Read before the TRACKS and SPACE-PRI checks, so a SPACE-TYPE on the same
                    // line already applies to that line's SPACE-PRI.
                    pendingSpaceType = matcher.group(1);
                }
                
                // TRACKS
                matcher = TRACKS_PATTERN.matcher(upper);
                // An explicit TRACKS or TRKS value takes precedence; SPACE-PRI is consulted only
                // on lines without one.
                if (matcher.find()) {
                    if (current.getTracksAllocated() == 0) {
                        try { current.setTracksAllocated(Integer.parseInt(matcher.group(1))); } catch (NumberFormatException e) {}
                    }
                } else {
                    // SPACE-PRI
                    matcher = SPACE_PRI_PATTERN.matcher(upper);
                    if (matcher.find()) {
                        if (current.getTracksAllocated() == 0) {
                            try {
                                int primary = Integer.parseInt(matcher.group(1));
                                // Cylinder allocations are converted at 15 tracks per cylinder
                                if (pendingSpaceType != null && pendingSpaceType.startsWith("CYL")) {
                                    // SPACE-TYPE---CYLINDER followed by SPACE-PRI---10 gives 150
                                    // tracks; any other space type, or none, stores the primary
                                    // value unchanged.
                                    current.setTracksAllocated(primary * 15);
                                } else {
                                    current.setTracksAllocated(primary);
                                }
                            } catch (NumberFormatException e) {}
                        }
                    }
                }
            }
        }
        
        // The last entry is flushed here, because inside the loop an entry is only saved when the
        // next header appears.
        if (current != null && current.getName() != null) {
            // Ensure extents is at least 1 if tracks > 0
            if (current.getTracksAllocated() > 0 && current.getExtents() == 0) {
                current.setExtents(1);
            }
            entries.add(current);
        }
    }
    
    /**
     * Parse LISTDS output.
     * 
     * Format:
     * DSNAME
     * --RECFM-LRECL-BLKSIZE-DSORG
     * FB 20 6000 PS
     * --VOLUMES--
     * TK4U01
     * --ALLOCATION
     * --TRACKS-----
     * 90          5
     */
    private static void parseListds(String[] lines, List<TSODirectoryEntry> entries) {
        // The flags mark that the next non-empty line holds the values for the section just
        // opened; each flag is cleared after one value line, and data set name lines start new
        // entries.
        TSODirectoryEntry current = null;
        boolean inRecfmSection = false;
        boolean inVolumeSection = false;
        
        for (String line : lines) {
            String trimmed = line.trim();
            // Blank lines are skipped without clearing the flags, so a value line may follow its
            // marker after blank lines.
            if (trimmed.isEmpty()) continue;
            
            String upper = trimmed.toUpperCase();
            
            // Check for section markers
            if (upper.startsWith("--RECFM-")) {
                inRecfmSection = true;
                inVolumeSection = false;
                continue;
            }
            if (upper.startsWith("--VOLUMES--")) {
                inVolumeSection = true;
                inRecfmSection = false;
                continue;
            }
            // These markers only close the other sections; the numbers beneath them are picked up
            // by the allocation checks further down.
            if (upper.startsWith("--ALLOCATION") || upper.startsWith("--TRACKS-")) {
                inRecfmSection = false;
                inVolumeSection = false;
                continue;
            }
            
            // Process RECFM section
            if (inRecfmSection && current != null) {
                // Format: FB 20 6000 PS (RECFM LRECL BLKSIZE DSORG)
                String[] parts = trimmed.split("\\s+");
                // Fields are positional; one that fails its check is skipped, but later fields are
                // still read at their own index, e.g. "FB 20 6000 PS" gives FB, 20, 6000 and PS.
                // These values overwrite earlier ones.
                if (parts.length >= 1 && parts[0].matches("^[A-Z]+$")) {
                    current.setRecfm(parts[0]);
                }
                if (parts.length >= 2 && parts[1].matches("^\\d+$")) {
                    try {
                        current.setLrecl(Integer.parseInt(parts[1]));
                    } catch (NumberFormatException e) {}
                }
                if (parts.length >= 3 && parts[2].matches("^\\d+$")) {
                    try {
                        current.setBlksize(Integer.parseInt(parts[2]));
                    } catch (NumberFormatException e) {}
                }
                if (parts.length >= 4 && parts[3].matches("^[A-Z]+$")) {
                    current.setDsorg(parts[3]);
                }
                // Only one line is consumed per section, and continue keeps it from being tested
                // as a data set name.
                inRecfmSection = false;
                continue;
            }
            
            // Process VOLUME section
            if (inVolumeSection && current != null) {
                // Format: TK4U01 (Volume serial)
                String[] parts = trimmed.split("\\s+");
                // The token is checked on the trimmed line without uppercasing, so a lowercase
                // volume serial is not accepted.
                if (parts.length >= 1 && parts[0].matches("^[A-Z0-9*@#$&]{1,6}$")) {
                    current.setVolume(parts[0]);
                }
                inVolumeSection = false;
                continue;
            }
            
            // Check for allocation data (tracks)
            if (current != null) {
                // Format: TRACKS: 90  EXTENTS: 5
                Matcher tracksMatcher = TRACKS_PATTERN.matcher(upper);
                // Allocation lines only fill tracks and extents still at zero, so the first value
                // found for each field wins.
                if (tracksMatcher.find()) {
                    if (current.getTracksAllocated() == 0) {
                        try {
                            current.setTracksAllocated(Integer.parseInt(tracksMatcher.group(1)));
                        } catch (NumberFormatException e) {}
                    }
                } else {
                    // SPACE-PRI
                    Matcher spaceMatcher = SPACE_PRI_PATTERN.matcher(upper);
                    if (spaceMatcher.find()) {
                        if (current.getTracksAllocated() == 0) {
                            try {
                                current.setTracksAllocated(Integer.parseInt(spaceMatcher.group(1)));
                            } catch (NumberFormatException e) {}
                        }
                    }
                }
                
                Matcher extentsMatcher = EXTENTS_PATTERN.matcher(upper);
                if (extentsMatcher.find()) {
                    if (current.getExtents() == 0) {
                        try {
                            current.setExtents(Integer.parseInt(extentsMatcher.group(1)));
                        } catch (NumberFormatException e) {}
                    }
                }
                
                // Alternative: unlabeled tracks and extents, e.g. "90 5"
                String[] parts = trimmed.split("\\s+");
                // Handles an unlabeled "90          5" line as 90 tracks and 5 extents; labeled
                // values matched earlier on the same line take precedence.
                if (parts.length >= 2 && parts[0].matches("^\\d+$") && parts[1].matches("^\\d+$")) {
                    if (current.getTracksAllocated() == 0) {
                        try {
                            current.setTracksAllocated(Integer.parseInt(parts[0]));
                        } catch (NumberFormatException e) {}
                    }
                    if (current.getExtents() == 0) {
                        try {
                            current.setExtents(Integer.parseInt(parts[1]));
                        } catch (NumberFormatException e) {}
                    }
                }
            }
            
            // A data set name as the first token starts a new entry
            String[] nameTokens = trimmed.split("\\s+");
            if (nameTokens.length > 0) {
                // Quotes are stripped so "'USER.DATA'" is accepted; the saved name is uppercased
                // and any open section is closed.
                String dsn = nameTokens[0].replace("'", "").replace("\"", "");
                if (DSN_PATTERN.matcher(dsn.toUpperCase()).matches()) {
                    // The previous entry is saved before the new one replaces it.
                    if (current != null && current.getName() != null) {
                        entries.add(current);
                    }
                    current = new TSODirectoryEntry(dsn.toUpperCase());
                    inRecfmSection = false;
                    inVolumeSection = false;
                }
            }
        }
        
        // Save last entry
        if (current != null && current.getName() != null) {
            // The final entry has no following name line to trigger its save, so it is added here.
            entries.add(current);
        }
    }
    
    /**
     * Classifies each token by a chain of patterns whose order matters: DSORG, RECFM, device,
     * dates and volume are tested before the numeric case, so "3390" becomes a device, never a
     * number.
     */
    private static TSODirectoryEntry parseTabularLine(String line) {
        String[] tokens = line.split("\\s+");
        if (tokens.length == 0) return null;
        
        // Find DSN candidate. It might not be the first token
        int dsnIndex = -1;
        // The first token shaped like a data set name is used, so a leading column such as "1
        // USER.DATA.FILE PS" still works.
        for (int i = 0; i < tokens.length; i++) {
            String tokenUpper = tokens[i].toUpperCase();
            if (DSN_PATTERN.matcher(tokenUpper).matches()) {
                dsnIndex = i;
                break;
            }
        }
        
        if (dsnIndex < 0) return null;  // No DSN found
        
        TSODirectoryEntry entry = new TSODirectoryEntry(tokens[dsnIndex].toUpperCase());
        
        // Find DSORG (PS, PO, PO-E, VSAM)
        boolean foundOrg = false;
        // These flags change how numbers are read: before any DSORG or RECFM token, numbers are
        // tracks, percent used and extents; afterward they are LRECL and BLKSIZE. For example,
        // "USER.DATA.FILE PS FB 80 3120" gives LRECL 80 and BLKSIZE 3120.
        boolean foundRecfm = false;
        
        // Track numeric fields to try to map them logically
        // TRACKS is usually the first numeric field
        // USED % is usually the second (0-100)
        // EXTENTS is usually the third
        int numericIndex = 0;
        
        // Columns for LRECL, BLKSIZE
        int recordSizeParsed = 0;
        
        for (int i = 0; i < tokens.length; i++) {
            if (i == dsnIndex) continue;
            
            String token = tokens[i].toUpperCase();
            
            // DSORG
            if (token.matches("^(PS|PO|PO-E|VSAM|DA|IS)$")) {
                entry.setDsorg(token);
                foundOrg = true;
            }
            // RECFM - expanded list
            else if (token.matches("^(F|FB|V|VB|U|VBS|FBS|FBA|VBA|FA|VA|FBM|VBM)$")) {
                entry.setRecfm(token);
                foundRecfm = true;
            }
            // Device type
            else if (token.matches("^(3390|3380|TAPE|VIO)$")) {
                entry.setDevice(token);
            }
            // Date - check both formats
            // YYYY/MM/DD
            else if (token.matches("^\\d{4}/\\d{2}/\\d{2}$")) {
                // The first date becomes the creation date; each later date overwrites the
                // referenced date.
                if (entry.getCreationDate() == null) entry.setCreationDate(token);
                else entry.setReferencedDate(token);
            }
            // YY/MM/DD
            else if (token.matches("^\\d{2}/\\d{2}/\\d{2}$")) {
                if (entry.getCreationDate() == null) entry.setCreationDate(token);
                else entry.setReferencedDate(token);
            }
            // YYYY-MM-DD (alternative format)
            else if (token.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
                if (entry.getCreationDate() == null) entry.setCreationDate(token);
                else entry.setReferencedDate(token);
            }
            // Volume serial pattern (1-6 chars) - avoid numbers and labels like PAGE, TOTAL
            else if (token.matches("^[A-Z0-9*@#$&]{1,6}$") && entry.getVolume() == null && !token.matches("^\\d+$")
                    && !token.matches("^(PAGE|TOTAL|TRACKS|TRKS|EXTENTS|VOLUME|DSORG|RECFM|DATASET|NAME|DSN)$")) {
                // Only the first qualifying token becomes the volume; later candidates are not all
                // digits, so they match no branch and are ignored.
                entry.setVolume(token);
            }
            // Check for numeric usage
            else if (token.matches("^\\d+$")) {
                // The regex allows long digit strings, so a value over the int range is skipped.
                int val;
                try { val = Integer.parseInt(token); } catch (NumberFormatException e) { continue; }
                
                // If we haven't found DSORG/RECFM yet, these might be Tracks/Used/Ext
                if (!foundOrg && !foundRecfm) {
                    // "USER.A.B 90 45 3" gives 90 tracks, 45 percent used and 3 extents; if the
                    // second number is over 100 but at most 128, such as 120, it is taken as
                    // extents instead.
                    if (numericIndex == 0) {
                        // First number: Tracks
                        entry.setTracksAllocated(val);
                        numericIndex++;
                    } else if (numericIndex == 1 && val <= 100) {
                        // Second number: Percent Used
                        entry.setPercentUsed(val);
                        numericIndex++;
                    } else if (numericIndex <= 2 && val <= 128) {
                        // Third number: Extents
                        entry.setExtents(val);
                        numericIndex++;
                    }
                } else {
                    // After DSORG/RECFM, these might be LRECL and BLKSIZE
                    if (recordSizeParsed == 0 && val <= 32760) {
                        // A value above 32760 skips the LRECL and BLKSIZE slots and becomes tracks
                        // if none were set, e.g. "PS FB 80 3120 50000" gives 50000 tracks.
                        entry.setLrecl(val);
                        recordSizeParsed++;
                    } else if (recordSizeParsed == 1 && val <= 32760) {
                        entry.setBlksize(val);
                        recordSizeParsed++;
                    } else if (entry.getTracksAllocated() == 0) {
                        // Fallback: Tracks
                        entry.setTracksAllocated(val);
                    }
                }
            }
        }
        
        // Ensure extents is at least 1 if tracks > 0
        if (entry.getTracksAllocated() > 0 && entry.getExtents() == 0) {
            entry.setExtents(1);
        }
        
        // An entry is returned even when only the name was recognized; its other fields keep their
        // defaults.
        return entry;
    }
}
