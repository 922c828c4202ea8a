package haus.nightmare.j3270.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The saved connections (profiles). They live in one INI file, {@code ~/.j3270/connections.ini},
 * in the same format that Settings' "Import/Export Connections" reads and writes, one section per
 * connection.
 *
 * <p>Every call reads the file again and hands out fresh {@link SavedHost} objects, so menus
 * rebuilt on each opening see changes made by other windows, and callers may change what they
 * get without touching storage until they save. Connections are identified by their id.
 */
public final class HostStorage {

    private static final Logger log = Logger.getLogger(HostStorage.class.getName());

    private HostStorage() {
    }

    /**
     * The storage file. user.home is read on each call rather than once, so the location follows
     * the property if it is changed while running (as a test does).
     */
    private static File storageFile() {
        // Resolves to connections.ini in the .j3270 folder under the user's home directory.
        return new File(new File(System.getProperty("user.home"), ".j3270"), "connections.ini");
    }

    /** @return all saved connections in stored order; empty (never null) when there are none */
    public static synchronized List<SavedHost> getSavedHosts() {
        File file = storageFile();
        // No file means no saved connections yet, which is not an error.
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try {
            return readIni(file);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read saved connections from " + file, e);
            return new ArrayList<>();
        }
    }

    /**
     * @param id a connection id; may be null
     * @return the connection with that id, or null
     */
    public static SavedHost findById(String id) {
        if (id == null) {
            return null;
        }
        for (SavedHost h : getSavedHosts()) {
            if (id.equals(h.getId())) {
                return h;
            }
        }
        return null;
    }

    /**
     * @param name a connection name, compared ignoring case and surrounding blanks; may be null
     * @return the first connection with that name, or null
     */
    public static SavedHost findByName(String name) {
        if (name == null) {
            return null;
        }
        String wanted = name.trim();
        for (SavedHost h : getSavedHosts()) {
            if (h.getName() != null && h.getName().trim().equalsIgnoreCase(wanted)) {
                return h;
            }
        }
        return null;
    }

    /** @return the connection marked for auto-connect at startup, or null */
    public static SavedHost getAutoConnectHost() {
        for (SavedHost h : getSavedHosts()) {
            if (h.isAutoConnect()) {
                return h;
            }
        }
        return null;
    }

    /**
     * Stores a connection: replaces the one with the same id, or adds it at the end.
     *
     * @param host the connection; null is ignored
     */
    public static synchronized void saveHost(SavedHost host) {
        if (host == null) {
            return;
        }
        List<SavedHost> hosts;
        try {
            // This uses readStored rather than getSavedHosts. On a read failure getSavedHosts
            // would return an empty list, and saving that list would replace every stored
            // connection with this one.
            hosts = readStored();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read saved connections from " + storageFile(), e);
            return;
        }
        upsert(hosts, host);
        saveAll(hosts);
    }

    /**
     * Removes the connection with this id; an unknown id changes nothing.
     *
     * @param id the connection id
     */
    public static synchronized void deleteHost(String id) {
        List<SavedHost> hosts = getSavedHosts();
        // If the read fails the list is empty, nothing is removed, and the file is left untouched.
        if (hosts.removeIf(h -> Objects.equals(h.getId(), id))) {
            saveAll(hosts);
        }
    }

    /**
     * Replaces all stored connections with these. A write failure is logged, not thrown: the
     * callers are UI actions with no error path of their own.
     *
     * @param hosts the complete list, in the order to keep
     */
    public static synchronized void saveAll(List<SavedHost> hosts) {
        try {
            store(hosts);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save connections to " + storageFile(), e);
        }
    }

    /**
     * Merges the connections of an INI file into storage: a connection whose id is already stored
     * replaces it, the others are added. Sections without an id get a new one.
     *
     * @param file the INI file
     * @throws IOException if the file cannot be read or storage cannot be written
     */
    public static synchronized void importFromIniFile(File file) throws IOException {
        // A read failure here throws before anything is written, so storage is never replaced by
        // the imported sections alone.
        List<SavedHost> hosts = readStored();
        for (SavedHost h : readIni(file)) {
            upsert(hosts, h);
        }
        store(hosts);
    }

    /**
     * Writes all stored connections to an INI file that {@link #importFromIniFile} reads back.
     *
     * @param file the file to create or replace
     * @throws IOException if it cannot be written
     */
    public static synchronized void exportToIniFile(File file) throws IOException {
        writeIni(file.toPath(), getSavedHosts());
    }

    private static List<SavedHost> readStored() throws IOException {
        File file = storageFile();
        return file.isFile() ? readIni(file) : new ArrayList<>();
    }

    private static void upsert(List<SavedHost> hosts, SavedHost host) {
        int idx = hosts.indexOf(host); // SavedHost.equals compares ids
        if (idx >= 0) {
            hosts.set(idx, host);
        } else {
            hosts.add(host);
        }
    }

    private static void store(List<SavedHost> hosts) throws IOException {
        Path target = storageFile().toPath();
        Files.createDirectories(target.getParent());
        // Written beside the target and moved over it, so a crash mid-write cannot leave a
        // truncated file behind. A temp file is created owner-only on POSIX systems, which suits
        // a file that can hold proxy passwords; the move keeps those permissions.
        Path tmp = Files.createTempFile(target.getParent(), "connections", ".tmp");
        try {
            writeIni(tmp, hosts);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Some file systems cannot move atomically; a plain replace still never leaves a
                // half-written target.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file no longer exists and this does nothing; after
            // a failure it removes the leftover file.
            Files.deleteIfExists(tmp);
        }
    }

    // ===== INI format =====

    private static void writeIni(Path path, List<SavedHost> hosts) throws IOException {
        // Written in UTF-8 and read back in UTF-8 by readIni, so names with accents survive a
        // round trip.
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(path, StandardCharsets.UTF_8))) {
            w.println("; j3270 saved connections");
            int n = 0;
            for (SavedHost h : hosts) {
                w.println();
                // Reading ignores section names, so the numbers are only for people reading the
                // file; the id identifies the connection.
                w.println("[connection" + (++n) + "]");
                put(w, "id", h.getId());
                put(w, "name", h.getName());
                put(w, "host", h.getHost());
                put(w, "port", h.getPort());
                put(w, "model", h.getModel());
                put(w, "dynamicRows", h.getDynamicRows());
                put(w, "dynamicCols", h.getDynamicCols());
                put(w, "luName", h.getLuName());
                put(w, "autoConnect", h.isAutoConnect());
                put(w, "hostType", h.getHostType());
                put(w, "useTls", h.isUseTls());
                put(w, "tlsVerifyCert", h.isTlsVerifyCert());
                put(w, "tn3270e", h.isTn3270e());
                put(w, "graphicsMode", h.getGraphicsMode());
                put(w, "codePage", h.getCodePage());
                put(w, "proxyType", h.getProxyType());
                put(w, "proxyHost", h.getProxyHost());
                put(w, "proxyPort", h.getProxyPort());
                put(w, "proxyUsername", h.getProxyUsername());
                put(w, "proxyPassword", h.getProxyPassword());
            }
            // PrintWriter does not throw on write errors, so this check is the only way a failure
            // is noticed. The exception stops store before the move, so the old file stays in
            // place.
            if (w.checkError()) {
                throw new IOException("Write failed: " + path);
            }
        }
    }

    private static void put(PrintWriter w, String key, Object value) {
        // One entry per line: a line break inside a value would start a bogus entry on reading.
        String v = value == null ? "" : value.toString().replace('\r', ' ').replace('\n', ' ');
        // A null string is written empty and comes back as "", not null. A number or boolean
        // written empty reads back as its default.
        w.println(key + " = " + v);
    }

    /** Reads every section of an INI file as one connection; keys are matched ignoring case. */
    private static List<SavedHost> readIni(File file) throws IOException {
        List<Map<String, String>> sections = new ArrayList<>();
        Map<String, String> section = null;
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                // Any bracketed line starts a new connection, whatever name it holds.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new HashMap<>();
                    sections.add(section);
                    continue;
                }
                int eq = line.indexOf('=');
                // Entries before the first section header belong to no connection.
                if (eq > 0 && section != null) {
                    // The line is split at the first '=', so values may contain '='. For example,
                    // "proxyPassword = a=b" gives the value "a=b".
                    section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                }
            }
        }
        List<SavedHost> hosts = new ArrayList<>();
        for (Map<String, String> s : sections) {
            // A header with no entries under it gives no connection.
            if (s.isEmpty()) {
                continue;
            }
            // The constructor supplies defaults for missing values (port 23, a fresh id, ...).
            hosts.add(new SavedHost(s.get("id"), s.get("name"), s.get("host"), num(s, "port", 23),
                    num(s, "model", 4), num(s, "dynamicrows", 0), num(s, "dynamiccols", 0), s.get("luname"),
                    bool(s, "autoconnect", false), s.get("hosttype"), bool(s, "usetls", false),
                    bool(s, "tlsverifycert", true), bool(s, "tn3270e", true), s.get("graphicsmode"),
                    s.get("codepage"), s.get("proxytype"), s.get("proxyhost"), num(s, "proxyport", 0),
                    s.get("proxyusername"), s.get("proxypassword")));
        }
        return hosts;
    }

    private static int num(Map<String, String> s, String key, int def) {
        try {
            // An unparsable value falls back to the default; for example, "port = abc" reads as
            // 23.
            return s.containsKey(key) ? Integer.parseInt(s.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean bool(Map<String, String> s, String key, boolean def) {
        String v = s.get(key);
        // Any value other than "true" (ignoring case) reads as false; for example, "yes" gives
        // false.
        return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v);
    }
}
