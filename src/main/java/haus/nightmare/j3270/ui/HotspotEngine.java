package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hotspot detection engine for the terminal.
 * <p>
 * Scans the terminal screen content for clickable targets including:
 * <ul>
 *   <li>URLs (http://, https://, www., ftp://, file://, mailto:)</li>
 *   <li>PF keys (PF1-PF24, F1-F24, PA1-PA3, ENTER)</li>
 *   <li>ISPF menu choices (standard and hierarchical 2.1 style)</li>
 * </ul>
 * </p>
 */
public class HotspotEngine {
    
    /**
     * Types of hotspots that can be detected.
     */
    public enum HotspotType {
        URL,
        PF_KEY,
        ENTER,
        MENU_CHOICE
    }
    
    /**
     * Represents a detected hotspot on the screen.
     */
    public static class Hotspot {
        private final HotspotType type;
        private final int startRow;
        private final int startCol;
        private final int endRow;
        private final int endCol;
        private final String displayText;
        private final String action;
        private final String tooltip;
        
        public Hotspot(HotspotType type, int startRow, int startCol, 
                      int endRow, int endCol, String displayText, 
                      String action, String tooltip) {
            this.type = type;
            this.startRow = startRow;
            this.startCol = startCol;
            this.endRow = endRow;
            this.endCol = endCol;
            this.displayText = displayText;
            this.action = action;
            this.tooltip = tooltip;
        }
        
        public HotspotType getType() { return type; }
        public int getStartRow() { return startRow; }
        public int getStartCol() { return startCol; }
        public int getEndRow() { return endRow; }
        public int getEndCol() { return endCol; }
        public String getDisplayText() { return displayText; }
        public String getAction() { return action; }
        public String getTooltip() { return tooltip; }
        
        /**
         * Checks if this hotspot contains the given position.
         */
        public boolean contains(int row, int col) {
            // This treats the span as reading order. Middle rows are fully covered, the first row
            // counts from startCol and the last row counts up to endCol.
            if (row < startRow || row > endRow) {
                return false;
            }
            if (startRow == endRow) {
                return col >= startCol && col <= endCol;
            }
            if (row == startRow) {
                return col >= startCol;
            }
            if (row == endRow) {
                return col <= endCol;
            }
            return true;
        }
        
        @Override
        public String toString() {
            return "Hotspot{" + type + " [" + startRow + "," + startCol + "]-" +
                   "[" + endRow + "," + endCol + "] '" + displayText + "'}";
        }
    }
    
    /** URL pattern - matches http://, https://, ftp://, file://, mailto: protocols and www. URLs */
    private static final Pattern URL_PATTERN = Pattern.compile(
        "(?:https?|ftp|file)://[\\w\\-._~:/?#\\[\\]@!$&'*+,;=%]+" + "|" +
        "www\\.[\\w\\-._~:/?#\\[\\]@!$&'*+,;=%]+" + "|" +
        "mailto:[\\w\\-._~:/?#\\[\\]@!$&'*+,;=%]+",
        Pattern.CASE_INSENSITIVE
    );
    
    /** PF key pattern - matches PF1-PF24, F1-F24, PA1-PA3, ENTER */
    private static final Pattern PF_KEY_PATTERN = Pattern.compile(
        "(?:(?<=\\W)|^)(PF(?:[1-9]|1[0-9]|2[0-4])|F(?:[1-9]|1[0-9]|2[0-4])|PA[1-3]|\\[ENTER\\]|ENTER)(?:(?=\\W)|$)",
        Pattern.CASE_INSENSITIVE
    );
    
    /** Menu choice pattern - matches numbers like "1.", "2." at start of line or after whitespace */
    private static final Pattern MENU_NUMBER_PATTERN = Pattern.compile(
        "(?:(?<=\\s)|^)(\\d{1,2})\\.(?:(?=\\s)|$)"
    );
    
    /** Menu prompt pattern - matches patterns like "===> 1" or "=> 2" */
    private static final Pattern MENU_PROMPT_PATTERN = Pattern.compile(
        "(?:===>|=>|-->)\\s*(\\d{1,2})(?:(?=\\s)|$)"
    );
    
    /** 
     * ISPF hierarchical menu pattern - matches options in various ISPF/PDF styles:
     * - Standard: "1 Browse" or "  1  Browse" (number at start, followed by text)
     * - Hierarchical: "1.1 Personal Profile" or "1.2 Hardware Products"
     * - Letter style: "X - EXIT" or "S - SAVE"
     * - Colored/styled: numbers with spaces like "    1 - Browse    PDS Member I/O"
     * The key difference from other patterns is option numbers have trailing descriptions.
     */
    private static final Pattern ISPF_MENU_PATTERN = Pattern.compile(
        "(?:^\\s*|(?<=\\s{3,}))" +  // Start of line or after at least 3 spaces
        "(?:(\\d{1,2}(?:\\.\\d{1,2})?)(?:\\s*[-\u2013\u2014]\\s*|\\s+)|([A-Za-z])(?:\\s*[-\u2013\u2014]\\s*|\\s{2,}))" +  // Number (with optional sub-number) OR letter, followed by separator
        "([A-Za-z][A-Za-z0-9/_-]*)"  // Captures the action text
    );
    
    /** Enable URL detection */
    private boolean urlEnabled = true;
    /** Enable PF key detection */
    private boolean pfKeyEnabled = true;
    /** Enable menu choice detection */
    private boolean menuChoiceEnabled = true;
    
    /** Cached hotspots for the current screen */
    private String cachedScreenText = "";
    /**
     * The cache is keyed two ways. scan() compares buffer identity and snapshot version, and
     * scanText() compares the text. Both also compare rows and cols.
     */
    private int cachedRows = 0;
    private int cachedCols = 0;
    private List<Hotspot> cachedHotspots = Collections.emptyList();
    private ScreenBuffer lastScreenBuffer;
    private long lastSnapshotVersion = -1L;
    private long scanCount = 0L;
    
    public HotspotEngine() {
    }
    
    // -------------------------------------------------------------------------
    // Configuration
    // -------------------------------------------------------------------------
    
    public boolean isUrlEnabled() { return urlEnabled; }
    public void setUrlEnabled(boolean enabled) { 
        this.urlEnabled = enabled;
        invalidateCache();
    }
    
    public boolean isPfKeyEnabled() { return pfKeyEnabled; }
    public void setPfKeyEnabled(boolean enabled) { 
        this.pfKeyEnabled = enabled;
        invalidateCache();
    }
    
    public boolean isMenuChoiceEnabled() { return menuChoiceEnabled; }
    public void setMenuChoiceEnabled(boolean enabled) { 
        this.menuChoiceEnabled = enabled;
        invalidateCache();
    }
    
    /**
     * Invalidates the cached hotspots, forcing a rescan on next call.
     */
    public synchronized void invalidateCache() {
        cachedScreenText = "";
        cachedHotspots = Collections.emptyList();
        lastScreenBuffer = null;
        lastSnapshotVersion = -1L;
    }

    public synchronized void markDirty() {
        invalidateCache();
    }

    public synchronized long getScanCount() {
        return scanCount;
    }
    
    // -------------------------------------------------------------------------
    // Main Detection
    // -------------------------------------------------------------------------
    
    /**
     * Scans the screen buffer for hotspots.
     *
     * @param screenBuffer The 3270 screen buffer to scan
     * @return List of detected hotspots
     */
    public synchronized List<Hotspot> scan(ScreenBuffer screenBuffer) {
        if (screenBuffer == null) {
            return Collections.emptyList();
        }

        int rows = screenBuffer.getDisplayRows();
        int cols = screenBuffer.getDisplayCols();
        long snapshotVersion = screenBuffer.getSnapshotVersion();

        // A screen with the same buffer, version and size reuses the list without rebuilding the
        // text.
        if (screenBuffer == lastScreenBuffer
                && snapshotVersion == lastSnapshotVersion
                && rows == cachedRows
                && cols == cachedCols) {
            return cachedHotspots;
        }

        // scanCount counts screens rebuilt from a buffer. It does not count calls served from the
        // cache.
        scanCount++;

        StringBuilder screenContent = new StringBuilder(rows * (cols + 1));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                ExtendedAttribute charData = screenBuffer.getDisplayCell(row * cols + col);
                // Null cells, field attributes, control codes, space and 0xFF all become spaces.
                // This gives every row exactly cols characters, so a string index equals the
                // screen column.
                if (charData == null || charData.isFieldAttribute()
                        || charData.ucs4 <= 0x20 || charData.ucs4 == 0xFF) {
                    screenContent.append(' ');
                } else {
                    // ucs4 goes through append, which picks the overload from its declared type.
                    screenContent.append(charData.ucs4);
                }
            }
            // No trailing newline is added, so splitting the text gives exactly rows lines.
            if (row < rows - 1) {
                screenContent.append('\n');
            }
        }

        // scanText keeps its own text-keyed cache, so an unchanged screen with a new version still
        // avoids running the regexes.
        List<Hotspot> hotspots = scanText(screenContent.toString(), rows, cols);
        this.lastScreenBuffer = screenBuffer;
        this.lastSnapshotVersion = snapshotVersion;
        return hotspots;
    }
    
    /**
     * Scans text content directly for hotspots.
     * Use this when you have the raw text already.
     *
     * @param screenText The screen content as a string
     * @param rows Number of rows
     * @param cols Number of columns
     * @return List of detected hotspots
     */
    public synchronized List<Hotspot> scanText(String screenText, int rows, int cols) {
        if (screenText == null || rows <= 0 || cols <= 0) {
            return Collections.emptyList();
        }
        
        // Check cache
        if (screenText.equals(cachedScreenText) && rows == cachedRows && cols == cachedCols) {
            return cachedHotspots;
        }
        
        List<Hotspot> hotspots = new ArrayList<>();
        
        // Split into lines
        String[] lines = screenText.split("\n", -1);
        // Extra lines past the rows value are ignored, and fewer lines just scan fewer rows.
        int actualRows = Math.min(rows, lines.length);
        
        for (int row = 0; row < actualRows; row++) {
            String line = lines[row];
            
            // Track occupied columns to avoid overlapping matches
            boolean[] occupied = new boolean[line.length() + 1];
            
            // Detect URLs
            if (urlEnabled) {
                Matcher urlMatcher = URL_PATTERN.matcher(line);
                while (urlMatcher.find()) {
                    int start = urlMatcher.start();
                    int end = urlMatcher.end();
                    String url = urlMatcher.group();
                    
                    // Trim trailing punctuation
                    while (url.length() > 1) {
                        char last = url.charAt(url.length() - 1);
                        if (last == '.' || last == ',' || last == ';' || last == ':' ||
                            last == ')' || last == ']' || last == '>') {
                            url = url.substring(0, url.length() - 1);
                            end--;
                        } else {
                            break;
                        }
                    }
                    
                    if (url.isEmpty()) {
                        continue;
                    }
                    
                    // Prepend http:// to www. URLs
                    String actionUrl = url;
                    String lowerUrl = url.toLowerCase();
                    if (lowerUrl.startsWith("www.")) {
                        actionUrl = "http://" + url;
                    }
                    
                    hotspots.add(new Hotspot(
                        HotspotType.URL,
                        row,
                        start,
                        row,
                        end - 1,
                        url,
                        actionUrl,
                        "Open URL: " + actionUrl
                    ));
                    
                    // Mark occupied
                    markOccupied(occupied, start, end);
                }
            }
            
            // Detect PF keys
            if (pfKeyEnabled) {
                Matcher pfMatcher = PF_KEY_PATTERN.matcher(line);
                while (pfMatcher.find()) {
                    // Group 1 is used because the lookarounds have zero width, but this keeps the
                    // span on the key text itself.
                    int start = pfMatcher.start(1);
                    int end = pfMatcher.end(1);
                    
                    // Check if overlapping
                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }
                    
                    String keyText = pfMatcher.group(1).toUpperCase();
                    String action;
                    String tooltip;
                    
                    if (keyText.equals("ENTER") || keyText.equals("[ENTER]")) {
                        action = "[enter]";
                        tooltip = "Send [ENTER]";
                    } else if (keyText.startsWith("PF")) {
                        // F and PF both map to a [pfN] action. For example, "F3" gives "[pf3]".
                        // The PF check must come before F, because "PF3" also starts with "F".
                        action = "[pf" + keyText.substring(2) + "]";
                        tooltip = "Send " + action.toUpperCase();
                    } else if (keyText.startsWith("F")) {
                        action = "[pf" + keyText.substring(1) + "]";
                        tooltip = "Send " + action.toUpperCase();
                    } else if (keyText.startsWith("PA")) {
                        action = "[pa" + keyText.substring(2) + "]";
                        tooltip = "Send " + action.toUpperCase();
                    } else {
                        continue;
                    }
                    
                    // Both "ENTER" and "[ENTER]" are typed as ENTER, and everything else is typed
                    // as PF_KEY.
                    HotspotType type = keyText.contains("ENTER") ? HotspotType.ENTER : HotspotType.PF_KEY;
                    
                    hotspots.add(new Hotspot(
                        type,
                        row,
                        start,
                        row,
                        end - 1,
                        pfMatcher.group(1),
                        action,
                        tooltip
                    ));
                    
                    markOccupied(occupied, start, end);
                }
            }
            
            // Detect menu choices
            if (menuChoiceEnabled) {
                // Pattern: number followed by period at start of line or after spaces
                Matcher menuMatcher = MENU_NUMBER_PATTERN.matcher(line);
                while (menuMatcher.find()) {
                    int start = menuMatcher.start(1);
                    // The span ends after the period, so "12." covers three columns.
                    int end = menuMatcher.end();
                    
                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }
                    
                    String number = menuMatcher.group(1);
                    
                    // Send the number followed by Enter
                    String action = number + "[enter]";
                    String tooltip = "Select option " + number;
                    
                    hotspots.add(new Hotspot(
                        HotspotType.MENU_CHOICE,
                        row,
                        start,
                        row,
                        end - 1,
                        number + ".",
                        action,
                        tooltip
                    ));
                    
                    markOccupied(occupied, start, end);
                }
                
                // Pattern: "===> N", "=> N" or "--> N"
                Matcher promptMatcher = MENU_PROMPT_PATTERN.matcher(line);
                while (promptMatcher.find()) {
                    int start = promptMatcher.start();
                    int end = promptMatcher.end();
                    
                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }
                    
                    String number = promptMatcher.group(1);
                    
                    // When clicking a menu choice, send the number and Enter
                    String action = number + "[enter]";
                    String tooltip = "Execute choice " + number;
                    
                    hotspots.add(new Hotspot(
                        HotspotType.MENU_CHOICE,
                        row,
                        start,
                        row,
                        end - 1,
                        promptMatcher.group(),
                        action,
                        tooltip
                    ));
                    
                    markOccupied(occupied, start, end);
                }
                
                // ISPF Hierarchical menu pattern
                // Matches: "1 Browse", "1.1 Personal Profile", "  1  Browse", "X - EXIT", etc.
                Matcher ispfMatcher = ISPF_MENU_PATTERN.matcher(line);
                // This runs last, so a number already claimed as "1." or by a prompt is not
                // claimed again. The span runs from the option to the end of the description word.
                while (ispfMatcher.find()) {
                    String optionNum = ispfMatcher.group(1);
                    String optionLetter = ispfMatcher.group(2);
                    String description = ispfMatcher.group(3);
                    
                    // Build the full option identifier
                    String option;
                    if (optionNum != null) {
                        option = optionNum;  // e.g., "1" or "1.1"
                    } else {
                        option = optionLetter.toUpperCase();  // e.g., "X"
                    }
                    
                    int start, end;
                    if (optionNum != null) {
                        start = ispfMatcher.start(1);
                        end = ispfMatcher.end(3);
                    } else {
                        start = ispfMatcher.start(2);
                        end = ispfMatcher.end(3);
                    }
                    
                    // Skip ranges already claimed by an earlier match
                    if (isRangeOccupied(occupied, start, end)) {
                        continue;
                    }
                    
                    // Build action - just send the option number/letter and Enter
                    String action = option + "[enter]";
                    String tooltip = "Select option " + option + " (" + description + ")";
                    
                    // Extract the original text for display
                    String displayText = line.substring(start, end);
                    
                    hotspots.add(new Hotspot(
                        HotspotType.MENU_CHOICE,
                        row,
                        start,
                        row,
                        end - 1,
                        displayText,
                        action,
                        tooltip
                    ));
                    
                    markOccupied(occupied, start, end);
                }
            }
        }
        
        // Update cache
        this.cachedScreenText = screenText;
        this.cachedRows = rows;
        this.cachedCols = cols;
        this.cachedHotspots = Collections.unmodifiableList(hotspots);
        
        return cachedHotspots;
    }
    
    /**
     * Finds a hotspot at the given position.
     *
     * @param row Row (0-based)
     * @param col Column (0-based)
     * @return The hotspot at this position, or null if none
     */
    public Hotspot findHotspot(int row, int col) {
        for (Hotspot hotspot : cachedHotspots) {
            if (hotspot.contains(row, col)) {
                return hotspot;
            }
        }
        return null;
    }
    
    /**
     * Gets all cached hotspots.
     *
     * @return List of all hotspots
     */
    public List<Hotspot> getHotspots() {
        return cachedHotspots;
    }
    
    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------
    
    private static void markOccupied(boolean[] occupied, int start, int end) {
        // The range is half-open, [start, end), and clamped to the array, so out-of-range indices
        // are ignored instead of throwing.
        for (int i = Math.max(0, start); i < Math.min(occupied.length, end); i++) {
            occupied[i] = true;
        }
    }
    
    private static boolean isRangeOccupied(boolean[] occupied, int start, int end) {
        for (int i = Math.max(0, start); i < Math.min(occupied.length, end); i++) {
            if (occupied[i]) {
                return true;
            }
        }
        return false;
    }
}
