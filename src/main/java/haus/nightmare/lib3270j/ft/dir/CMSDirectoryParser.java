package haus.nightmare.lib3270j.ft.dir;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for CMS LISTFILE directory format.
 * 
 * Example line:
 * FILENAME FILETYPE A1 F 80   100   12   12/03/24    14:30:00
 * 
 * Fields:
 * - FILENAME: 1-8 characters
 * - FILETYPE: 1-8 characters
 * - FILEMODE: up to 2 characters (defaults to A1)
 * - RECFM: F, V, or U (Fixed, Variable, Undefined)
 * - LRECL: Logical record length
 * - RECORDS: Number of records
 * - BLOCKS: Number of blocks
 * - DATE: containing '/' or '-'
 * - TIME: containing ':'
 */
public class CMSDirectoryParser {
    
    /**
     * Parse CMS directory listing.
     */
    public static List<CMSDirectoryEntry> parse(String listing) {
        // Returns an empty, mutable list rather than null when nothing parses, so callers can
        // iterate without a check.
        List<CMSDirectoryEntry> entries = new ArrayList<>();
        
        if (listing == null || listing.trim().isEmpty()) {
            return entries;
        }
        
        // Without newlines the content is split into fixed-length records
        String[] lines = splitIntoLines(listing);
        
        for (String line : lines) {
            line = line.trim();
            
            // Skip empty lines, headers, separators and status messages
            if (line.isEmpty() || 
                line.startsWith("--") || 
                line.startsWith("==") ||
                line.startsWith("**") ||
                line.toUpperCase().startsWith("FILENAME") ||
                line.toUpperCase().startsWith("DIRECTORY") ||
                line.toUpperCase().startsWith("FILELIST") ||
                line.toUpperCase().startsWith("READY;") ||
                line.toUpperCase().startsWith("READY(") ||
                line.equalsIgnoreCase("READY") ||
                line.toUpperCase().startsWith("MORE...") ||
                line.toUpperCase().startsWith("HOLDING") ||
                line.toUpperCase().startsWith("RUNNING") ||
                line.equalsIgnoreCase("RUNNING") ||
                line.toUpperCase().startsWith("DMSLST") ||
                line.toUpperCase().startsWith("DMS")) {
                continue;
            }
            
            // Strip a trailing terminal status indicator
            String upper = line.toUpperCase();
            // Only a status word at the very end is stripped; the last occurrence of any of the
            // three words marks the cut, so "A B MORE..." becomes "A B".
            if (upper.endsWith("MORE...") || upper.endsWith("HOLDING") || upper.endsWith("RUNNING")) {
                int statusIndex = Math.max(upper.lastIndexOf("MORE..."),
                        Math.max(upper.lastIndexOf("HOLDING"), upper.lastIndexOf("RUNNING")));
                line = line.substring(0, statusIndex).trim();
                if (line.isEmpty()) {
                    continue;
                }
            }
            
            // Try to parse as a data line
            CMSDirectoryEntry entry = parseCmsLine(line);
            if (entry != null) {
                entries.add(entry);
            }
        }
        
        return entries;
    }
    
    /**
     * Split raw IND$FILE content into logical lines.
     * Content without newlines is treated as fixed-length records (80 or 132 bytes).
     */
    private static String[] splitIntoLines(String content) {
        // If content has actual newlines, use them
        if (content.contains("\n") || content.contains("\r")) {
            // Splitting on "\r?\n" leaves lone "\r" characters inside lines when the content uses
            // bare carriage returns; the later trim removes them only at line ends.
            return content.split("\r?\n");
        }
        
        if (content.length() < 80) {
            return new String[]{content};
        }
        
        // Use 132 if the length is divisible by 132 but not 80, otherwise 80
        int recordLength = 80;
        // A length of 2640 divides by both 80 and 132, so it is split as 80-byte records; only
        // lengths like 264 or 396 pick 132.
        if (content.length() % 132 == 0 && content.length() % 80 != 0) {
            recordLength = 132;
        }
        
        // Ceiling division keeps a short trailing record, for example 170 characters at 80 give
        // records of 80, 80 and 10.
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
     * Parse a single CMS directory line.
     */
    private static CMSDirectoryEntry parseCmsLine(String line) {
        // Split by whitespace
        String[] tokens = line.split("\\s+");
        
        if (tokens.length < 2) {
            return null;  // Not enough fields
        }
        
        int idx = 0;
        
        // Skip EXEC lines and &trace commands
        if (tokens[0].startsWith("&") || tokens[0].equalsIgnoreCase("EXEC")) {
            // Every leading "&" or "EXEC" token is skipped, so the filename is the first token
            // after that run.
            while (idx < tokens.length && (tokens[idx].startsWith("&") || tokens[idx].equalsIgnoreCase("EXEC"))) {
                idx++;
            }
        }
        
        // Needs both a filename and a filetype after the skipped tokens, otherwise the line is not
        // an entry.
        if (idx + 1 >= tokens.length) {
            return null;
        }
        
        String filename = tokens[idx];
        String filetype = tokens[idx + 1];
        
        // Validate filename and filetype
        if (filename.length() > 8 || filetype.length() > 8) {
            return null;
        }
        
        String format = "A1";  // Default format
        idx += 2;
        
        // A token of one or two characters is taken as the file mode; anything longer leaves the
        // default "A1".
        if (idx < tokens.length && tokens[idx].length() <= 2) {
            // Could be format field
            format = tokens[idx];
        }
        // The format column is skipped whether or not it was recognized
        idx++;
        
        CMSDirectoryEntry entry = new CMSDirectoryEntry(filename, filetype, format);
        
        // Parse RECFM (F, V, U)
        if (idx < tokens.length && tokens[idx].matches("^(F|V|U)$")) {
            entry.setRecfm(tokens[idx]);
            idx++;
        }
        
        // Parse LRECL
        if (idx < tokens.length && tokens[idx].matches("^\\d+$")) {
            // The digit regex already passed, so this catch only triggers on values too large for
            // int.
            try {
                entry.setLrecl(Integer.parseInt(tokens[idx]));
            } catch (NumberFormatException e) {
                // Ignore
            }
            idx++;
        }
        
        // Parse RECORDS
        if (idx < tokens.length && tokens[idx].matches("^\\d+$")) {
            try {
                entry.setNumRecords(Long.parseLong(tokens[idx]));
            } catch (NumberFormatException e) {
                // Ignore
            }
            idx++;
        }
        
        // Parse BLOCKS
        if (idx < tokens.length && tokens[idx].matches("^\\d+$")) {
            try {
                entry.setNumBlocks(Long.parseLong(tokens[idx]));
            } catch (NumberFormatException e) {
                // Ignore
            }
            idx++;
        }
        
        // Parse DATE (mm/dd/yy or yyyy-mm-dd)
        if (idx < tokens.length && (tokens[idx].contains("-") || tokens[idx].contains("/"))) {
            entry.setDate(tokens[idx]);
            idx++;
        }
        
        // Parse TIME (hh:mm:ss)
        if (idx < tokens.length && tokens[idx].contains(":")) {
            entry.setTime(tokens[idx]);
        }
        
        return entry;
    }
}
