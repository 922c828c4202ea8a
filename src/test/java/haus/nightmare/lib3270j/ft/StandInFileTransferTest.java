/*
 * Runs IND$FILE transfers and dataset listings between a real Telnet3270Client and an in-process
 * Tn3270Host whose file folder is a temporary directory, so each result can be checked as a plain
 * file on either side. Each test gets a fresh host and client: connect starts the host on a free
 * port and waits for its command prompt, and disconnect closes both. windowTransfer drives the
 * same FileTransfer object the window uses and turns its callbacks into a string. The binary case
 * goes through the ECLXfer API instead, and the listing through Xfer3270.getFiles.
 */
package haus.nightmare.lib3270j.ft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.j3270.ft.FileTransfer;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.ecl.ECLSession;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;
import haus.nightmare.lib3270j.xfer3270.Xfer3270;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tn3270host.Tn3270Host;

/** IND$FILE transfers and the host's listings against the stand-in host, whose folder holds the host files. */
class StandInFileTransferTest {

    @TempDir
    Path local;
    @TempDir
    Path hostFiles;

    private Tn3270Host host;
    private Telnet3270Client client;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the host take any free port, and getPort then gives the one the client must
        // dial.
        host = new Tn3270Host(0);
        host.setFileFolder(hostFiles);
        host.start();
        client = new Telnet3270Client(new ConnectionConfig("127.0.0.1", host.getPort(), TerminalModel.IBM_3279_2));
        assertTrue(client.connect(10000));
        long end = System.currentTimeMillis() + 10000;
        // 1920 cells is the whole 24x80 presentation space of the model 2. The loop gives up
        // silently after ten seconds, so a host that never shows its prompt fails later in the
        // test rather than here.
        while (!client.getPS().getString(0, 1920).contains("Command ===>") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @AfterEach
    void disconnect() {
        client.disconnect();
        host.close();
    }

    /** Runs one transfer as the window does and returns the callback that ended it. */
    private String windowTransfer(FTConfig.Direction direction, String hostFile, Path file) throws Exception {
        // Only the complete and aborted callbacks add a string; started, running and byte counts
        // add nothing, so the first item taken is the outcome.
        BlockingQueue<String> end = new LinkedBlockingQueue<>();
        FileTransfer ft = new FileTransfer(client, new FileTransfer.FileTransferCallback() {
            @Override public void onTransferStarted() { }
            @Override public void onTransferRunning() { }
            @Override public void onBytesTransferred(long total) { }
            @Override public void onTransferComplete(String summary) { end.add("complete"); }
            @Override public void onTransferAborted(String reason) { end.add("aborted: " + reason); }
        });
        FTConfig config = new FTConfig();
        config.setDirection(direction);
        config.setHostFilename(hostFile);
        config.setLocalFilename(file.toString());
        // A null return means the transfer was accepted and started; any other value is the reason
        // it was refused before it began.
        assertNull(ft.startTransfer(config));
        // poll returns null after 20 seconds if neither end callback fires, and that null is what
        // the caller then sees.
        String result = end.poll(20, TimeUnit.SECONDS);
        // The end callback can come before the host's final screen arrives. Waiting until the
        // transfer is idle and the keyboard unlocked keeps the next transfer or the disconnect
        // from landing in that screen. This wait has no time limit.
        while (client.getXfer().isTransferActive() || client.getInputProcessor().isKeyboardLocked()) {
            Thread.sleep(20); // the host's closing screen
        }
        return result;
    }

    @Test
    void aRefusedReceiveKeepsTheExistingLocalFile() throws Exception {
        Path kept = Files.writeString(local.resolve("kept.txt"), "keep me\n");
        // The host folder holds no such dataset, so the host refuses the receive, and the existing
        // local file must still read as before.
        String result = windowTransfer(FTConfig.Direction.RECEIVE, "'IBMUSER.MISSING'", kept);
        assertTrue(result.startsWith("aborted"), result);
        assertEquals("keep me\n", Files.readString(kept));
    }

    @Test
    void filesGoToTheHostAndComeBackUnchanged() throws Exception {
        // ASCII to TSO and back, from the window's transfer: the lines come back as they went.
        Path text = Files.writeString(local.resolve("notes.txt"), "FIRST LINE\nsecond: caf\u00e9, $ and #\n\nlast\n");
        assertEquals("complete", windowTransfer(FTConfig.Direction.SEND, "'IBMUSER.NOTES.TEXT'", text));
        // The quoted TSO dataset name is stored in the host folder under the bare name. The text,
        // with its accented letter, symbols and empty line, must match exactly.
        assertEquals(Files.readString(text), Files.readString(hostFiles.resolve("IBMUSER.NOTES.TEXT")));
        Path back = local.resolve("back.txt");
        assertEquals("complete", windowTransfer(FTConfig.Direction.RECEIVE, "'IBMUSER.NOTES.TEXT'", back));
        assertEquals(Files.readString(text), Files.readString(back));

        // Binary to CMS and back through the caller API, which returns once each transfer ends.
        byte[] data = new byte[5000];
        // i*7 + i/256 cut to a byte reaches every byte value and shifts the pattern every 256
        // bytes, so a dropped, doubled or translated byte shows up.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + i / 256);
        }
        Path bin = Files.write(local.resolve("data.bin"), data);
        com.ibm.eNetwork.ECL.ECLXfer api = new com.ibm.eNetwork.ECL.ECLXfer(client.getXfer());
        api.SendFile(bin.toString(), "DATA BIN A", "BINARY CMS");
        // The CMS file id "DATA BIN A" is found in the host folder as DATA.BIN.
        assertArrayEquals(data, Files.readAllBytes(hostFiles.resolve("DATA.BIN")));
        Path binBack = local.resolve("back.bin");
        api.ReceiveFile(binBack.toString(), "DATA BIN A", "BINARY CMS");
        assertArrayEquals(data, Files.readAllBytes(binBack));
    }

    @Test
    void listcatListsTheHostFolder() throws Exception {
        Files.writeString(hostFiles.resolve("IBMUSER.JCL.CNTL"), "//JOB\n");
        Files.writeString(hostFiles.resolve("IBMUSER.DATA"), "x\n");
        Files.writeString(hostFiles.resolve("OTHER.DATA"), "y\n");
        Vector<String> names = new Vector<>();
        Vector<Object> entries = new Xfer3270(new ECLSession(client))
                .getFiles("IBMUSER.*", 1, 1, null, names, null);

        // Only the two IBMUSER datasets match the level pattern, so OTHER.DATA must not appear.
        assertEquals(2, entries.size());
        // The entry at index 1 is the JCL.CNTL dataset, and its record format and length are what
        // the host reports for it.
        TSODirectoryEntry cntl = (TSODirectoryEntry) entries.get(1);
        assertEquals("IBMUSER.JCL.CNTL", cntl.getDatasetName());
        assertEquals("VB", cntl.getRecfm());
        assertEquals(255, cntl.getLrecl());
    }
}
