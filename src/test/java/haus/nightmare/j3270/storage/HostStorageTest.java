/*
 * Covers the saved-connections store kept in .j3270/connections.ini under user.home. It tests
 * saving, replacing by id, lookup by name and id, export and import between two homes, and turning
 * a saved entry into a ConnectionConfig. Each test points user.home at a temporary directory, and
 * the original value is restored after each test, so every test starts from its own directory's
 * store. Hand-written imports check the defaults used for bad values and merging by id. A store
 * that cannot be decoded must be left untouched when a save is attempted.
 */
package haus.nightmare.j3270.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved connections: Connect dialog profiles, Settings' connections import/export, {@code --profile}. */
class HostStorageTest {

    /**
     * The real user.home, kept so each test can point the store at its own directory and have it
     * put back.
     */
    private String oldHome;

    @BeforeEach
    void keepHome() {
        oldHome = System.getProperty("user.home");
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void savingAConnectionKeepsAStoreThatCannotBeRead(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Path stored = home.resolve(".j3270").resolve("connections.ini");
        // The store's directory is created first so raw bytes can be written there before
        // HostStorage touches it.
        Files.createDirectories(stored.getParent());
        // Saved as Latin-1: its é is no UTF-8, so the store cannot be read.
        byte[] before = "[connection1]\nid = prod\nname = Caf\u00e9\nhost = mvs.example\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        Files.write(stored, before);
        HostStorage.saveHost(new SavedHost());
        assertArrayEquals(before, Files.readAllBytes(stored), "the saved connections are not overwritten");
    }

    @Test
    void profilesSurviveSaveExportImportAndBecomeConnections(@TempDir Path a, @TempDir Path b) throws Exception {
        System.setProperty("user.home", a.toString());
        // Besides the host and port 992, the entry has 50 rows, 132 columns, an LU name padded
        // with spaces, a SOCKS5 proxy with port 0, and a password holding '=' and ';'.
        SavedHost prod = new SavedHost(null, "Prod", "mvs.example", 992, 0, 50, 132, " LU01 ", false, "CICS",
                true, false, false, "VECTOR", "1047", "socks5", "proxy.local", 0, "bob", "p=w;1");
        SavedHost test = new SavedHost();
        HostStorage.saveHost(prod);
        HostStorage.saveHost(test);
        prod.setAutoConnect(true);
        // Saving the same object again replaces its entry, so the count stays at 2.
        HostStorage.saveHost(prod); // same id: replaced in place, not added
        assertEquals(2, HostStorage.getSavedHosts().size());
        // Name lookup ignores surrounding spaces and case: " prod " finds "Prod".
        assertEquals(prod.getId(), HostStorage.findByName(" prod ").getId());
        // Only prod has auto-connect set, so it is the one returned.
        assertEquals("Prod", HostStorage.getAutoConnectHost().getName());

        File exported = a.resolve("connections.ini").toFile();
        HostStorage.exportToIniFile(exported);
        // Deleting after the export shows it is the file, not the live store, that carries the
        // second entry to the new home.
        HostStorage.deleteHost(test.getId());
        assertNull(HostStorage.findById(test.getId()));

        // Switching user.home moves the store, so the import lands in an empty one.
        System.setProperty("user.home", b.toString()); // another user's empty storage
        HostStorage.importFromIniFile(exported);
        List<SavedHost> hosts = HostStorage.getSavedHosts();
        // The imported list equals the two originals, in save order.
        assertEquals(List.of(prod, test), hosts);

        // As --profile and Connection › Saved Connections do.
        ConnectionConfig c = HostStorage.findById(prod.getId()).toConnectionConfig();
        assertEquals("mvs.example", c.getHost());
        assertEquals(992, c.getPort());
        // The saved entry yields a dynamic model of 50 by 132, and the LU name loses its
        // surrounding spaces.
        assertEquals(TerminalModel.IBM_DYNAMIC, c.getModel());
        assertEquals(50, c.getDynamicRows());
        assertEquals(132, c.getDynamicCols());
        assertEquals("LU01", c.getLuName());
        assertTrue(c.isUseTls());
        assertFalse(c.isTlsVerifyCert());
        assertFalse(c.isTn3270eEnabled());
        assertEquals(GraphicsMode.VECTOR, c.getGraphicsMode());
        assertEquals("1047", c.getCodePage());
        assertEquals(FTConfig.HostType.CICS, c.getFtHostType());
        assertTrue(c.isSavedConnection());
        assertEquals(prod.getId(), c.getSavedProfileId());
        assertEquals("Prod", c.getSavedProfileName());
        assertEquals(ConnectionConfig.ProxyType.SOCKS5, c.getProxyType());
        // A proxy port of 0 becomes 1080, the usual SOCKS port.
        assertEquals(1080, c.getProxyPort());
        assertEquals("bob", c.getProxyUser());
        assertEquals("p=w;1", c.getProxyPassword());
    }

    @Test
    void importToleratesHandWrittenFilesAndMergesById(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Path first = home.resolve("first.ini");
        Files.writeString(first, String.join("\n",
                "name = before any section",
                "[a]",
                "Name = Old",
                "HOST = h1",
                "port = x",
                "model = 9",
                "proxyType = ftp",
                "proxyHost = p",
                "[empty]",
                "",
                "[b]",
                "id = fixed",
                "name = Two",
                "model = 2",
                "luName =   ",
                ""));
        // Only sections a and b become entries, so the count is 2. The loose name before any
        // section and the blank [empty] section add nothing.
        HostStorage.importFromIniFile(first.toFile());
        List<SavedHost> hosts = HostStorage.getSavedHosts();
        assertEquals(2, hosts.size());
        SavedHost old = hosts.get(0);
        // An entry without an id gets a generated, non-blank one.
        assertFalse(old.getId().isBlank());
        // Keys match in any case: Name and HOST are both read.
        assertEquals("Old", old.getName());
        // "port = x" is not a number, so the default of 23 applies.
        assertEquals(23, old.getPort());
        ConnectionConfig oc = old.toConnectionConfig();
        assertEquals(TerminalModel.IBM_3279_4, oc.getModel(), "an unknown model falls back to 4");
        assertEquals(ConnectionConfig.ProxyType.NONE, oc.getProxyType(), "an unknown proxy type is dropped");
        ConnectionConfig tc = HostStorage.findById("fixed").toConnectionConfig();
        assertEquals(TerminalModel.IBM_3279_2, tc.getModel());
        // An LU name of only spaces becomes null.
        assertNull(tc.getLuName());

        Path second = home.resolve("second.ini");
        Files.writeString(second, "[x]\nid = fixed\nname = Renamed\n");
        // The same id "fixed" updates the existing entry instead of adding one.
        HostStorage.importFromIniFile(second.toFile());
        assertEquals(2, HostStorage.getSavedHosts().size());
        assertEquals("Renamed", HostStorage.findById("fixed").getName());

        // A line break in a value would start a bogus entry in the stored file.
        SavedHost odd = new SavedHost();
        odd.setName("two\nlines");
        HostStorage.saveHost(odd);
        // The line break is stored as a space.
        assertEquals("two lines", HostStorage.findById(odd.getId()).getName());
    }
}
