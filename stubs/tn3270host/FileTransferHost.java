// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: the host's files for one terminal session: IND$FILE GET/PUT over DFT structured fields
// (TSO, CMS and CICS command forms) and the TSO LISTCAT / LISTDS and CMS LISTFILE listings, all served
// from one folder on the local disk.
package tn3270host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static tn3270host.DataStream.*;

/**
 * Files of the stand-in host. A TSO data set {@code IBMUSER.DATA.TEXT} is the file of that name in
 * the host folder; a CMS file {@code PROFILE EXEC A} is the file {@code PROFILE.EXEC}; a CICS name
 * is the file of that name. Text sent in ASCII is kept as UTF-8 lines, binary data as it came.
 * Record formats given on a PUT (RECFM, LRECL, BLKSIZE) are kept in {@value #ATTRIBUTES}.
 *
 * <p>Driven by the session: {@link #onEnter} for typed commands, {@link #onClear} for CMS paging
 * and {@link #onDft} for the terminal's replies to the transfer's structured fields.</p>
 */
final class FileTransferHost {

    /** Sends one 3270 record to the terminal. */
    interface Sender {
        void send(byte[] record, String what) throws IOException;
    }

    /** The user prefix added to unqualified TSO data set names. */
    static final String TSO_PREFIX = "IBMUSER";
    static final String ATTRIBUTES = ".stand-in-attributes";
    private static final String VOLSER = "STAND1";
    /** Bytes of file data per Data Insert on a download. */
    private static final int INSERT_SIZE = 2000;
    /** Largest record the terminal may send per Get on an upload (RECSZ in the Open). */
    private static final int RECSZ = 4096;

    private static final Pattern DSN = Pattern.compile(
            "[A-Z@#$][A-Z0-9@#$-]{0,7}(\\.[A-Z@#$][A-Z0-9@#$-]{0,7})*(\\([A-Z@#$][A-Z0-9@#$]{0,7}\\))?");
    private static final Pattern CMS_PART = Pattern.compile("[A-Z0-9@#$+_-]{1,8}");
    private static final Pattern CMS_MODE = Pattern.compile("[A-Z][0-6]?");
    private static final Pattern KEYWORD = Pattern.compile("(ASCII|BINARY|CRLF|NOCRLF|APPEND|NEW|REPLACE|NOSO|TRACKS"
            + "|CYLINDERS|RECFM|LRECL|BLKSIZE|SPACE|AVBLOCK|UNICODE)\\b.*");
    private static final Pattern OPTION = Pattern.compile("([A-Z]+)(?:\\(([^)]*)\\))?");
    private static final Pattern LISTCAT_NAME = Pattern.compile("\\b(LEVEL|LVL|ENTRIES|ENTRY|ENT)\\(('?)([^')]*)'?\\)");
    private static final DateTimeFormatter CMS_DATE = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss");

    private final Supplier<Path> folderSource;
    private final Sender out;
    private final Consumer<String> log;
    /** {rows, cols, erase command} of the session's screen now. */
    private final Supplier<int[]> screen;

    /** Pages of a listing not shown yet; TSO shows the next on ENTER, CMS on CLEAR. */
    private final Deque<List<String>> pages = new ArrayDeque<>();
    private boolean pagesOnClear;
    /** True while an unformatted line-mode screen of this class is shown. */
    private boolean lineMode;
    /** The text of that screen as a Read Modified returns it (nulls left out), to find what was typed after it. */
    private String shownText = "";
    private Transfer xfer;

    FileTransferHost(Supplier<Path> folder, Sender out, Consumer<String> log, Supplier<int[]> screen) {
        this.folderSource = folder;
        this.out = out;
        this.log = log;
        this.screen = screen;
    }

    // ------------------------------------------------------------------ typed commands

    /**
     * ENTER: serves IND$FILE, LISTCAT, LISTDS and LISTFILE, the next page of a TSO listing, and
     * line mode after this class's screens. Returns false when the session's own screens answer.
     *
     * @param inputAddress the data address of the session's input field, -1 on an unformatted screen
     */
    boolean onEnter(Inbound in, int inputAddress) throws IOException {
        String typed = inputAddress >= 0 ? in.fieldAt(inputAddress) : in.unformattedText();
        if (typed == null) {
            typed = "";
        } else if (inputAddress < 0 && lineMode && typed.startsWith(shownText)) {
            typed = typed.substring(shownText.length()); // what was typed below this host's output
        }
        String upper = typed.strip().toUpperCase(Locale.ROOT);
        boolean tso = upper.startsWith("TSO ");
        String cmd = tso ? upper.substring(4).strip() : upper;
        if (xfer != null) {
            log.accept("    ENTER while a transfer runs; ignored");
            return true;
        }
        if (cmd.startsWith("IND$FILE ") || cmd.startsWith("APVUFILE ")) {
            pages.clear();
            startTransfer(cmd.substring(9).strip(), tso);
        } else if (cmd.matches("LISTC(AT)?\\b.*")) {
            listcat(cmd);
        } else if (cmd.matches("LISTDS?\\b.*")) {
            listds(cmd);
        } else if (cmd.matches("(LISTF|LISTFILE)\\b.*")) {
            listfile(cmd);
        } else if (cmd.isEmpty() && !pages.isEmpty() && !pagesOnClear) {
            showPage(pages.poll());
        } else if (lineMode) {
            pages.clear();
            // Every command this class does not serve gets "NOT FOUND" here, while a real TSO host
            // runs any command it knows.
            showPage(cmd.isEmpty() ? List.of("READY")
                    : List.of("COMMAND " + cmd.split("\\s+")[0] + " NOT FOUND", "READY"));
        } else {
            return false;
        }
        return true;
    }

    /** CLEAR: the next page of a CMS listing; otherwise line mode ends and the session erases. */
    boolean onClear() throws IOException {
        if (pagesOnClear && !pages.isEmpty()) {
            showPage(pages.poll());
            return true;
        }
        pages.clear();
        lineMode = false;
        return false;
    }

    // ------------------------------------------------------------------ listings

    /** TSO LISTCAT [LEVEL(x) | ENTRIES(x)] [ALL]: catalog entries of the folder's data sets. */
    private void listcat(String cmd) throws IOException {
        Matcher m = LISTCAT_NAME.matcher(cmd);
        String level = null;
        String entry = null;
        if (m.find()) {
            String name = m.group(3).strip();
            if (m.group(1).startsWith("L")) {
                level = name;
            } else {
                entry = m.group(2).isEmpty() ? TSO_PREFIX + "." + name : name;
            }
        }
        List<String> lines = new ArrayList<>();
        for (String dsn : tsoNames()) {
            if ((level == null || dsn.equals(level) || dsn.startsWith(level + ".")) && (entry == null || dsn.equals(entry))) {
                Attributes a = attributes(dsn, false);
                lines.add("NONVSAM ------- " + dsn);
                // Every data set shows the same catalog, volume, DEVTYPE and DSORG PS in this
                // stub. A real catalog gives each data set its own entries and lists many more
                // fields.
                lines.add("     IN-CAT --- CATALOG.STANDIN");
                lines.add("     ATTRIBUTES");
                lines.add(String.format("       RECFM-------------%-6s LRECL-------------%-6d BLKSIZE-----------%d",
                        a.recfm, a.lrecl, a.blksize));
                lines.add("       DSORG-------------PS");
                lines.add("     VOLUMES");
                lines.add("       VOLSER------------" + VOLSER + "     DEVTYPE------X'3010200F'");
            }
        }
        if (lines.isEmpty()) {
            // The name is left out: the client's fallback parser takes any dotted word for a data set.
            lines.add("IDC3012I ENTRY NOT FOUND");
        }
        page(lines, "READY", "***", false);
    }

    /** TSO LISTDS 'dsn' [STATUS]: the data set's attributes and volume. */
    private void listds(String cmd) throws IOException {
        String[] words = cmd.split("\\s+");
        String dsn = words.length > 1 ? tsoName(words[1]) : null;
        List<String> lines = new ArrayList<>();
        if (dsn == null || !Files.isRegularFile(folder().resolve(dsn))) {
            lines.add("DATA SET NOT IN CATALOG");
        } else {
            Attributes a = attributes(dsn, false);
            lines.add(dsn);
            lines.add("--RECFM-LRECL-BLKSIZE-DSORG");
            lines.add(String.format("  %-5s %-5d %-7d PS", a.recfm, a.lrecl, a.blksize));
            lines.add("--VOLUMES--");
            lines.add("  " + VOLSER);
        }
        page(lines, "READY", "***", false);
    }

    /** CMS LISTFILE fn ft fm ( [NOHEAD] ...: one line per file with format, size and date. */
    private void listfile(String cmd) throws IOException {
        int paren = cmd.indexOf('(');
        String[] args = (paren >= 0 ? cmd.substring(0, paren) : cmd).strip().split("\\s+");
        boolean head = paren < 0 || !cmd.substring(paren).contains("NOHEAD");
        String fn = args.length > 1 ? args[1] : "*";
        String ft = args.length > 2 ? args[2] : "*";
        String fm = args.length > 3 ? args[3] : "A";
        List<String> lines = new ArrayList<>();
        if (head) {
            lines.add("FILENAME FILETYPE FM FORMAT LRECL       RECS     BLOCKS   DATE     TIME");
        }
        // Only the A disk is served, and every file is listed as mode A1. Real CMS lists files on
        // any accessed disk, each with its own file mode number.
        boolean modeA = fm.equals("*") || fm.startsWith("A");
        for (String name : cmsNames()) {
            String[] parts = name.split("\\.");
            if (modeA && wildcard(fn, parts[0]) && wildcard(ft, parts[1])) {
                Path file = folder().resolve(name);
                Attributes a = attributes(name, true);
                long size = Files.size(file);
                long recs = a.text ? textLines(file).size() : (size + Math.max(a.lrecl, 1) - 1) / Math.max(a.lrecl, 1);
                String when = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault())
                        .format(CMS_DATE);
                lines.add(String.format("%-8s %-8s A1 %-1s %10d %10d %10d %s", parts[0], parts[1],
                        a.recfm.substring(0, 1), a.lrecl, recs, Math.max(1, (size + 4095) / 4096), when));
            }
        }
        if (lines.size() == (head ? 1 : 0)) {
            lines.clear();
            lines.add("DMSLST002E File not found");
            // The CPU times in this ready line are fixed, whereas real CMS reports the time
            // actually used.
            page(lines, "Ready(00028); T=0.01/0.01 " + java.time.LocalTime.now().withNano(0), "MORE...", true);
            return;
        }
        page(lines, "Ready; T=0.01/0.01 " + java.time.LocalTime.now().withNano(0), "MORE...", true);
    }

    private static boolean wildcard(String pattern, String name) {
        return name.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("%", "\\E.\\Q"));
    }

    /**
     * Splits a listing into screens: each but the last ends with the paging mark (TSO "***", CMS
     * "MORE..." in the status corner), the last with the ready line.
     */
    private void page(List<String> lines, String ready, String more, boolean onClear) throws IOException {
        int rows = screen.get()[0];
        int cols = screen.get()[1];
        List<String> all = new ArrayList<>(lines);
        all.add(ready);
        pages.clear();
        pagesOnClear = onClear;
        for (int i = 0; i < all.size(); i += rows - 1) {
            List<String> p = new ArrayList<>(all.subList(i, Math.min(all.size(), i + rows - 1)));
            if (i + rows - 1 < all.size()) {
                p.add(onClear ? String.format("%" + (cols - 1) + "s", more + "   STANDIN") : more);
            }
            pages.add(p);
        }
        showPage(pages.poll());
    }

    /** Writes lines on an unformatted screen, the cursor on the line after them, keyboard restored. */
    private void showPage(List<String> lines) throws IOException {
        int[] s = screen.get();
        Writer w = new Writer(s[2], WCC_RESET | WCC_RESTORE | WCC_RESET_MDT, s[0], s[1], false);
        StringBuilder shown = new StringBuilder();
        for (int r = 0; r < lines.size() && r < s[0]; r++) {
            String line = lines.get(r).stripTrailing();
            line = line.length() > s[1] ? line.substring(0, s[1]) : line;
            w.at(r, 0).text(line);
            shown.append(line);
        }
        w.at(Math.min(lines.size(), s[0] - 1), 0).cursor();
        lineMode = true;
        shownText = shown.toString();
        out.send(w.bytes(), "line-mode screen: " + (lines.isEmpty() ? "" : lines.get(0).strip())
                + (lines.size() > 1 ? " ... " + lines.get(lines.size() - 1).strip() : ""));
    }

    // ------------------------------------------------------------------ the folder

    private Path folder() {
        return folderSource.get();
    }

    /** Folder files that are valid TSO data set names, sorted. */
    private List<String> tsoNames() throws IOException {
        try (Stream<Path> s = Files.list(folder())) {
            return s.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(n -> DSN.matcher(n).matches() && n.length() <= 44).sorted().toList();
        }
    }

    /** Folder files of the form FN.FT (CMS files on the A disk), sorted. */
    private List<String> cmsNames() throws IOException {
        try (Stream<Path> s = Files.list(folder())) {
            return s.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(n -> n.split("\\.", -1).length == 2 && Arrays.stream(n.split("\\."))
                            .allMatch(x -> CMS_PART.matcher(x).matches())).sorted().toList();
        }
    }

    /** A TSO name as typed: quoted is fully qualified, otherwise the user prefix goes first; null if not valid. */
    private static String tsoName(String typed) {
        String n = typed.startsWith("'") ? typed.replace("'", "") : TSO_PREFIX + "." + typed;
        return DSN.matcher(n).matches() && n.length() <= 44 + 10 ? n : null;
    }

    /** Record format of a host file: as given on its PUT, else read from its content. */
    private record Attributes(String recfm, int lrecl, int blksize, boolean text) {
    }

    private synchronized Attributes attributes(String name, boolean cms) throws IOException {
        Properties p = loadAttributes();
        String v = p.getProperty(name);
        boolean text = isText(folder().resolve(name));
        if (v != null) {
            String[] f = v.split(" ");
            return new Attributes(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), text);
        }
        if (!text) {
            // With no stored format, binary files get a fixed format and text files one guessed
            // from their lines. On a real host, a data set carries its own format from allocation.
            return new Attributes(cms ? "F" : "U", cms ? 1024 : 0, 6144, false);
        }
        int longest = textLines(folder().resolve(name)).stream().mapToInt(String::length).max().orElse(1);
        return cms ? new Attributes("V", Math.max(longest, 1), 0, true) : new Attributes("VB", 255, 27998, true);
    }

    private Properties loadAttributes() throws IOException {
        Properties p = new Properties();
        Path f = folder().resolve(ATTRIBUTES);
        if (Files.exists(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private synchronized void saveAttributes(String name, String recfm, int lrecl, int blksize) throws IOException {
        Properties p = loadAttributes();
        p.setProperty(name, recfm + " " + lrecl + " " + blksize);
        try (OutputStream o = Files.newOutputStream(folder().resolve(ATTRIBUTES))) {
            p.store(o, "Record formats of the stand-in host's files, as given on IND$FILE PUT");
        }
    }

    private static boolean isText(Path file) throws IOException {
        byte[] b = Files.readAllBytes(file);
        for (byte x : b) {
            if (x == 0) {
                return false;
            }
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b));
            return true;
        } catch (java.nio.charset.CharacterCodingException e) {
            return false;
        }
    }

    private static List<String> textLines(Path file) throws IOException {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (java.nio.charset.CharacterCodingException e) {
            return List.of();
        }
    }

    // ------------------------------------------------------------------ IND$FILE

    private enum Step { DATA_OPEN, DATA, DATA_CLOSE, MSG_OPEN, MSG_DATA, MSG_CLOSE }

    /** One IND$FILE command from its parsing to the host's closing message. */
    private static final class Transfer {
        boolean get;
        String system;          // TSO, CMS or CICS
        String name;            // the folder file
        boolean ascii;
        boolean crlf;
        boolean append;
        boolean isNew;
        String recfm;
        int lrecl;
        int blksize;
        byte[] data;            // download: what is sent; upload: unused
        int sent;
        long recnum = 1;        // the next record number the terminal should report
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        String message;
        Step step;
    }

    /** Parses "GET|PUT name [options]" in its TSO, CMS or CICS form and starts the exchange. */
    private void startTransfer(String args, boolean tsoPrefix) throws IOException {
        Transfer t = new Transfer();
        xfer = t;
        String[] first = args.split("\\s+", 2);
        t.get = first[0].equals("GET");
        String rest = first.length > 1 ? first[1].strip() : "";
        int paren = rest.indexOf(" (");
        String namePart;
        String options;
        if (!tsoPrefix && paren >= 0) {
            namePart = rest.substring(0, paren).strip();
            options = rest.substring(paren + 2).replaceAll("\\)\\s*$", "");
        } else {
            // Without "(" the options follow the name words, from the first keyword on.
            String[] words = rest.split("\\s+");
            int k = 0;
            while (k < words.length && !(k > 0 && KEYWORD.matcher(words[k]).matches())) {
                k++;
            }
            namePart = String.join(" ", Arrays.copyOfRange(words, 0, k));
            options = String.join(" ", Arrays.copyOfRange(words, k, words.length));
        }
        String[] names = namePart.isEmpty() ? new String[0] : namePart.split("\\s+");
        t.system = tsoPrefix || (paren < 0 && names.length == 1) ? "TSO" : names.length == 1 ? "CICS" : "CMS";
        String error = !first[0].matches("GET|PUT") ? "TRANS14 Command must be GET or PUT" : nameOf(t, names);
        if (error == null) {
            error = parseOptions(t, options);
        }
        log.accept("    IND$FILE " + (t.get ? "GET" : "PUT") + " (" + t.system + "): host file " + t.name
                + (t.ascii ? ", ASCII" : ", binary") + (t.crlf ? " CRLF" : "") + (t.append ? ", APPEND" : "")
                + (t.recfm != null ? ", RECFM " + t.recfm : "") + (t.lrecl > 0 ? ", LRECL " + t.lrecl : ""));
        Path file = t.name != null ? folder().resolve(t.name) : null;
        if (error == null && t.get && !Files.isRegularFile(file)) {
            error = "TRANS34 Host file " + t.name + " not found";
        } else if (error == null && !t.get && t.isNew && Files.exists(file)) {
            error = "TRANS35 Host file " + t.name + " already exists (NEW)";
        }
        if (error == null && t.get) {
            t.data = downloadBytes(t, file);
        }
        if (error != null) {
            t.message = error;
            openMessage();
            return;
        }
        t.step = Step.DATA_OPEN;
        sendSf(openFrame("FT:DATA", t.get ? 0 : RECSZ), "DFT Open FT:DATA (" + (t.get ? "download" : "upload") + ")");
    }

    /** Sets the folder file for the name words; returns the error message if they name none. */
    private static String nameOf(Transfer t, String[] names) {
        if (names.length == 0) {
            return "TRANS13 No host file name given";
        } else if (t.system.equals("TSO")) {
            t.name = names.length == 1 ? tsoName(names[0]) : null;
        } else if (t.system.equals("CICS")) {
            t.name = CMS_PART.matcher(names[0]).matches() ? names[0] : null;
        } else if (names.length >= 2 && names.length <= 3 && CMS_PART.matcher(names[0]).matches() && CMS_PART.matcher(names[1]).matches()
                && (names.length < 3 || CMS_MODE.matcher(names[2]).matches())) {
            t.name = names[0] + "." + names[1];
        }
        return t.name == null ? "TRANS13 Host file name " + String.join(" ", names) + " is not valid for " + t.system : null;
    }

    /** Reads the options (ASCII, CRLF, APPEND, RECFM, LRECL, ...); returns the error message for a bad one. */
    private static String parseOptions(Transfer t, String options) {
        String[] words = options.isBlank() ? new String[0] : options.strip().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            Matcher m = OPTION.matcher(words[i]);
            if (!m.matches()) {
                return "TRANS15 Option " + words[i] + " is not valid";
            }
            String key = m.group(1);
            // CMS writes RECFM V and LRECL 80 as two words; TSO as RECFM(V) and LRECL(80).
            String value = m.group(2) != null ? m.group(2)
                    : key.matches("RECFM|LRECL|BLKSIZE") && i + 1 < words.length ? words[++i] : null;
            try {
                switch (key) {
                    case "ASCII" -> t.ascii = true;
                    case "BINARY" -> t.ascii = false;
                    case "CRLF" -> t.crlf = true;
                    case "NOCRLF" -> t.crlf = false;
                    case "APPEND" -> t.append = true;
                    case "NEW" -> t.isNew = true;
                    // REPLACE, NOSO, TRACKS, CYLINDERS, SPACE and AVBLOCK are accepted and ignored
                    // here. On a real TSO host, the space options set the allocation of a new data
                    // set.
                    case "REPLACE", "NOSO", "TRACKS", "CYLINDERS", "SPACE", "AVBLOCK" -> { }
                    case "RECFM" -> {
                        if (value == null || !value.matches("[FVU]B?")) {
                            return "TRANS15 RECFM must be F, V or U";
                        }
                        t.recfm = value;
                    }
                    case "LRECL" -> t.lrecl = Integer.parseInt(value);
                    case "BLKSIZE" -> t.blksize = Integer.parseInt(value);
                    default -> {
                        return "TRANS15 Option " + key + " is not supported by this host";
                    }
                }
            } catch (NumberFormatException | NullPointerException e) {
                return "TRANS15 Option " + key + " needs a number";
            }
        }
        return null;
    }

    /** The file as sent: ASCII records as ISO 8859-1 (the ASCII table IND$FILE uses) with CRLF, binary as stored. */
    private static byte[] downloadBytes(Transfer t, Path file) throws IOException {
        if (!t.ascii) {
            return Files.readAllBytes(file);
        }
        StringBuilder sb = new StringBuilder();
        for (String line : textLines(file)) {
            sb.append(line).append(t.crlf ? "\r\n" : "");
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Keeps an upload: ASCII records as UTF-8 lines (split at LRECL when longer), binary as it came. */
    private void store(Transfer t) throws IOException {
        Path file = folder().resolve(t.name);
        byte[] data = t.received.toByteArray();
        boolean segmented = false;
        boolean existed = Files.exists(file);
        // Appended records keep the format the file has; the options given win otherwise.
        Attributes old = existed ? attributes(t.name, t.system.equals("CMS")) : null;
        if (t.append && old != null) {
            t.recfm = t.recfm != null ? t.recfm : old.recfm;
            t.lrecl = t.lrecl > 0 ? t.lrecl : old.lrecl;
        }
        if (t.ascii) {
            String text = new String(data, StandardCharsets.ISO_8859_1).replace("\u001a", "");
            List<String> records = new ArrayList<>(t.crlf ? Arrays.asList(text.split("\r\n", -1)) : List.of(text));
            if (t.crlf && records.get(records.size() - 1).isEmpty()) {
                records.remove(records.size() - 1);
            }
            // A variable record holds LRECL - 4 bytes of data (the rest is its length word).
            int max = t.lrecl <= 0 ? Integer.MAX_VALUE : t.recfm != null && t.recfm.startsWith("V") ? t.lrecl - 4 : t.lrecl;
            StringBuilder sb = new StringBuilder();
            for (String r : records) {
                for (int i = 0; i < r.length() || i == 0; i += Math.max(max, 1)) {
                    sb.append(r, i, Math.min(r.length(), i + Math.max(max, 1))).append('\n');
                    segmented |= i > 0;
                }
            }
            data = sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (t.append) {
            Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } else {
            Files.write(file, data);
        }
        if (t.recfm != null || t.lrecl > 0 || t.blksize > 0 || !(t.append && existed)) {
            Attributes a = attributes(t.name, t.system.equals("CMS"));
            saveAttributes(t.name, t.recfm != null ? t.recfm : a.recfm, t.lrecl > 0 ? t.lrecl : a.lrecl,
                    t.blksize > 0 ? t.blksize : a.blksize);
        }
        log.accept("    stored " + data.length + " bytes in " + file + (t.append ? " (appended)" : ""));
        t.message = "TRANS03 File transfer complete" + (segmented ? " with records segmented" : "");
    }

    // ------------------------------------------------------------------ DFT exchange

    /**
     * The terminal's reply to the last structured field (an inbound 0x88 record's D0 field).
     *
     * @param d   the record
     * @param off the offset of the field's body (after length and the D0 id)
     * @param len the body's length
     */
    void onDft(byte[] d, int off, int len) throws IOException {
        Transfer t = xfer;
        if (t == null || len < 2) {
            log.accept("    DFT reply with no transfer running; ignored");
            return;
        }
        int request = d[off] & 0xFF;
        int type = d[off + 1] & 0xFF;
        int code = type == 0x08 && len >= 6 ? ((d[off + 4] & 0xFF) << 8) | (d[off + 5] & 0xFF) : -1;
        long recnum = len >= 8 && (d[off + 2] & 0xFF) == 0x63 ? (((long) d[off + 4] & 0xFF) << 24)
                | ((d[off + 5] & 0xFF) << 16) | ((d[off + 6] & 0xFF) << 8) | (d[off + 7] & 0xFF) : -1;
        log.accept(String.format("    DFT reply to %s: %s%s", requestName(request),
                type == 0x09 ? "positive" : type == 0x05 ? "data, record " + recnum : type == 0x08
                        ? String.format("error %04X", code) : String.format("type %02X", type), " (step " + t.step + ")"));
        switch (t.step) {
            case DATA_OPEN -> {
                if (request != 0x00 || type != 0x09) {
                    end(t, "IND$FILE: the terminal refused the transfer");
                } else if (t.get) {
                    t.step = Step.DATA;
                    sendInsertOrClose(t);
                } else {
                    t.step = Step.DATA;
                    sendSf(bytes(0x00, 0x05, 0xD0, 0x46, 0x11), "DFT Get");
                }
            }
            case DATA -> onData(t, d, off, len, request, type, code, recnum);
            case DATA_CLOSE -> {
                if (!t.get && t.message == null) {
                    store(t);
                } else if (t.message == null) {
                    t.message = "TRANS03 File transfer complete";
                }
                openMessage();
            }
            case MSG_OPEN -> {
                if (type != 0x09) {
                    end(t, t.message);
                } else {
                    t.step = Step.MSG_DATA;
                    byte[] text = (t.message + "$").getBytes(StandardCharsets.ISO_8859_1);
                    sendSf(dataInsert(text), "DFT message: " + t.message);
                }
            }
            case MSG_DATA -> {
                t.step = Step.MSG_CLOSE;
                sendSf(bytes(0x00, 0x05, 0xD0, 0x41, 0x12), "DFT Close (message)");
            }
            case MSG_CLOSE -> end(t, t.message);
        }
    }

    private void onData(Transfer t, byte[] d, int off, int len, int request, int type, int code, long recnum)
            throws IOException {
        if (type == 0x08 && !(request == 0x46 && code == 0x2200)) {
            // The terminal stopped the transfer (a cancel, or a local file error): close and say so.
            t.message = String.format("TRANS13 File transfer stopped by the terminal (error %04X)", code);
            closeData(t);
        } else if (recnum != t.recnum && type == 0x05) {
            t.message = "TRANS16 Record number " + recnum + " out of sequence (expected " + t.recnum + ")";
            closeData(t);
        } else if (t.get) {
            t.recnum++;
            sendInsertOrClose(t);
        } else if (type == 0x08) {
            log.accept("    end of the terminal's file after " + t.received.size() + " bytes");
            closeData(t);
        } else {
            t.recnum++;
            // GetReply: 63 06 <recnum> C0 80 61 <length + 5> <data>
            int p = off + 8;
            while (p < off + len && (d[p] & 0xFF) != 0x61) {
                p += 2;
            }
            if (p + 3 <= off + len) {
                int n = Math.min(((d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF)) - 5, off + len - p - 3);
                t.received.write(d, p + 3, Math.max(n, 0));
            }
            sendSf(bytes(0x00, 0x05, 0xD0, 0x46, 0x11), "DFT Get");
        }
    }

    private void sendInsertOrClose(Transfer t) throws IOException {
        if (t.sent >= t.data.length) {
            closeData(t);
            return;
        }
        int n = Math.min(INSERT_SIZE, t.data.length - t.sent);
        byte[] chunk = Arrays.copyOfRange(t.data, t.sent, t.sent + n);
        t.sent += n;
        sendSf(dataInsert(chunk), "DFT Data Insert, record " + t.recnum + ", " + n + " bytes");
    }

    private void closeData(Transfer t) throws IOException {
        t.step = Step.DATA_CLOSE;
        sendSf(bytes(0x00, 0x05, 0xD0, 0x41, 0x12), "DFT Close (data)");
    }

    private void openMessage() throws IOException {
        xfer.step = Step.MSG_OPEN;
        sendSf(openFrame("FT:MSG ", 0), "DFT Open FT:MSG");
    }

    /** Ends the transfer with a line-mode screen showing its message and the ready line. */
    private void end(Transfer t, String message) throws IOException {
        xfer = null;
        log.accept("    transfer ended: " + message);
        String ready = switch (t.system) {
            // The CMS times are fixed, as in the listings, and CICS always ends with the same
            // sign-on line. A real system shows its own state.
            case "CMS" -> "Ready; T=0.01/0.01 " + java.time.LocalTime.now().withNano(0);
            case "CICS" -> "DFHCE3549 Sign-on is complete (Language ENU).";
            default -> "READY";
        };
        showPage(List.of(message, ready));
    }

    private void sendSf(byte[] sf, String what) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(CMD_WSF);
        b.writeBytes(sf);
        out.send(b.toByteArray(), what);
    }

    /**
     * An Open: 41 bytes with RECSZ (the largest record the terminal may send) for an upload, 35
     * without; the stream name, ASCII, in the last 7 bytes. The bytes between are not read by
     * terminals and stay zero here.
     */
    private static byte[] openFrame(String name, int recsz) {
        byte[] f = new byte[recsz > 0 ? 41 : 35];
        f[1] = (byte) f.length;
        f[2] = (byte) 0xD0;
        f[3] = 0x00;
        f[4] = 0x12;
        if (recsz > 0) {
            f[30] = (byte) (recsz >> 8);
            f[31] = (byte) recsz;
        }
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, f, f.length - 7, 7);
        return f;
    }

    /** Data Insert: D0 47 04, then C0 80 and the data element 61 with its length (data + 5). */
    private static byte[] dataInsert(byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int total = 10 + data.length;
        b.writeBytes(bytes(total >> 8, total, 0xD0, 0x47, 0x04, 0xC0, 0x80, 0x61, (data.length + 5) >> 8, data.length + 5));
        b.writeBytes(data);
        return b.toByteArray();
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static String requestName(int r) {
        return switch (r) {
            case 0x00 -> "Open"; case 0x41 -> "Close"; case 0x46 -> "Get"; case 0x47 -> "Insert";
            default -> String.format("request %02X", r);
        };
    }

    /** Creates the folder when it is missing; a temporary one when none was given. */
    static Path prepareFolder(Path given) {
        try {
            return given != null ? Files.createDirectories(given) : Files.createTempDirectory("tn3270host-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
