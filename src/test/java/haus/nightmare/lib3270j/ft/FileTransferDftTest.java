/*
 * Runs IND$FILE transfers through FileTransfer on a Telnet3270Client connected to a ScriptedHost
 * that the test plays step by step. Each test starts a transfer, lets the host answer the CLEAR
 * and read the typed command, then sends DFT Open, Data Insert or Get, Close and the closing
 * message. Each dft call blocks until the client replies, so the two sides move in lockstep.
 * Callbacks are queued as strings, and callbacks() gathers them until a complete or aborted one
 * arrives.
 */
package haus.nightmare.lib3270j.ft;

import static haus.nightmare.lib3270j.ft.ScriptedHost.bytes;
import static haus.nightmare.lib3270j.ft.ScriptedHost.dftInsert;
import static haus.nightmare.lib3270j.ft.ScriptedHost.dftOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import haus.nightmare.j3270.ft.FileTransfer;
import haus.nightmare.lib3270j.Telnet3270Client;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IND$FILE transfers over DFT as the window starts them ({@link FileTransfer} on a
 * {@link Telnet3270Client}), with the host's side played by the test.
 */
class FileTransferDftTest {

    /**
     * Expected replies in hex, as ScriptedHost.dft returns them, starting after the five-byte
     * TN3270E header.
     */
    static final String OPEN_ACK = "880005d00009";
    static final String CLOSE_ACK = "880005d04109";
    static final String DATA_ACK_1 = "88000bd04705630600000001";
    /**
     * The three replies that dftMessage returns: to the Open, the message's Data Insert and the
     * Close.
     */
    static final String MESSAGE_ACKS = OPEN_ACK + " " + DATA_ACK_1 + " " + CLOSE_ACK;
    static final byte[] GET = bytes(0, 5, 0xD0, 0x46, 0x11);
    static final byte[] CLOSE = bytes(0, 5, 0xD0, 0x41, 0x12);

    @TempDir
    Path dir;

    private ScriptedHost host;
    private Telnet3270Client client;
    private FileTransfer transfer;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void connect() throws Exception {
        host = new ScriptedHost();
        client = host.connectDisplay();
        transfer = new FileTransfer(client, new FileTransfer.FileTransferCallback() {
            @Override public void onTransferStarted() { events.add("started"); }
            @Override public void onTransferRunning() { events.add("running"); }
            @Override public void onBytesTransferred(long total) { events.add("bytes " + total); }
            @Override public void onTransferComplete(String summary) { events.add("complete: " + summary); }
            @Override public void onTransferAborted(String reason) { events.add("aborted: " + reason); }
        });
    }

    @AfterEach
    void disconnect() throws Exception {
        client.disconnect();
        host.close();
    }

    private FTConfig config(FTConfig.Direction direction, String hostFile, Path local) {
        FTConfig config = new FTConfig();
        config.setDirection(direction);
        config.setHostFilename(hostFile);
        config.setLocalFilename(local.toString());
        return config;
    }

    /** The callbacks so far, once the last one (complete or aborted) has come. */
    private List<String> callbacks() throws InterruptedException {
        List<String> seen = new ArrayList<>();
        String e;
        // Each event gets up to 10 seconds. A timeout fails with the callbacks seen so far,
        // instead of returning a short list.
        do {
            e = events.poll(10, TimeUnit.SECONDS);
            if (e == null) {
                throw new AssertionError("no end of transfer; callbacks so far: " + seen);
            }
            seen.add(e);
        } while (!e.startsWith("complete") && !e.startsWith("aborted"));
        return seen;
    }

    @Test
    void downloadWritesHostTextAsLocalLines() throws Exception {
        Path local = dir.resolve("data.txt");
        assertNull(transfer.startTransfer(config(FTConfig.Direction.RECEIVE, "'USER.DATA'", local)));
        // Without extra options the command carries ASCII CRLF.
        assertEquals("TSO IND$FILE GET 'USER.DATA' ASCII CRLF", host.answerClearAndReadCommand());

        assertEquals(OPEN_ACK, host.dft(dftOpen("FT:DATA")));
        // The host sends its ASCII (e acute is 0xE9) with CRLF between records.
        byte[] text = "HELLO\r\nCAF\u00e9\r\n".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(DATA_ACK_1, host.dft(dftInsert(text)));
        assertEquals(CLOSE_ACK, host.dft(CLOSE));
        assertEquals(MESSAGE_ACKS, host.dftMessage("TRANS03 File transfer complete$"));

        assertEquals(List.of("started", "running", "bytes 13",
                "complete: Received 'USER.DATA' into " + local + " (13 bytes)."), callbacks());
        assertEquals("HELLO\nCAF\u00e9\n", Files.readString(local, StandardCharsets.UTF_8));
    }

    @Test
    void uploadSendsLocalLinesWithCrlfThenEndOfFile() throws Exception {
        Path local = dir.resolve("up.txt");
        Files.writeString(local, "LINE1\nLINE2\n");
        assertNull(transfer.startTransfer(config(FTConfig.Direction.SEND, "'USER.DATA'", local)));
        assertEquals("TSO IND$FILE PUT 'USER.DATA' ASCII CRLF", host.answerClearAndReadCommand());

        assertEquals(OPEN_ACK, host.dft(dftOpen("FT:DATA")));
        // Get reply: record number 1, then the data element (length 5 + 14) with CRLF line ends.
        assertEquals("88001ed04605630600000001c08061" + "0013"
                + HexFormat.of().formatHex("LINE1\r\nLINE2\r\n".getBytes(StandardCharsets.US_ASCII)), host.dft(GET));
        // The second Get finds no data left and is answered with an error reply that signals end
        // of file.
        assertEquals("880009d0460869042200", host.dft(GET), "end of file");
        assertEquals(CLOSE_ACK, host.dft(CLOSE));
        assertEquals(MESSAGE_ACKS, host.dftMessage("TRANS03 File transfer complete$"));

        assertEquals(List.of("started", "running", "bytes 14",
                "complete: Sent " + local + " to 'USER.DATA' (14 bytes)."), callbacks());
    }

    @Test
    void avblockCountIsNotTakenForTheBlockSize() {
        FTConfig config = config(FTConfig.Direction.SEND, "'USER.DATA'", dir.resolve("up.txt"));
        // AVBLOCK(100) is a count of blocks, so the block size stays 0 and the command has no
        // BLKSIZE.
        config.parseOptions("LRECL(80) AVBLOCK(100) SPACE(10,5)");
        assertEquals(0, config.getBlksize());
        assertFalse(config.buildCommand().contains("BLKSIZE"));
    }

    @Test
    void hostFailureMessageAbortsAndFreesTheSession() throws Exception {
        assertNull(transfer.startTransfer(config(FTConfig.Direction.RECEIVE, "'USER.NONE'", dir.resolve("none.txt"))));
        host.answerClearAndReadCommand();

        // The host sends only its closing message, with no data stream. A TRANS34 text aborts the
        // transfer with that text as the reason.
        assertEquals(MESSAGE_ACKS, host.dftMessage("TRANS34 Data set not found$"));

        assertEquals(List.of("started", "aborted: TRANS34 Data set not found"), callbacks());
        assertFalse(transfer.isTransferActive());
        assertFalse(client.getXfer().isTransferActive());
    }

    @Test
    void droppedConnectionAbortsWithThatReason() throws Exception {
        assertNull(transfer.startTransfer(config(FTConfig.Direction.RECEIVE, "'USER.DATA'", dir.resolve("lost.txt"))));
        host.answerClearAndReadCommand();
        assertEquals("started", events.poll(10, TimeUnit.SECONDS));
        host.close();
        // Waits up to 10 seconds for the client to notice the dropped socket before the screen
        // update is fired.
        for (long end = System.currentTimeMillis() + 10000; client.isConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The abort is detected on this screen update, which produces the single aborted callback
        // the next assertion expects.
        transfer.onScreenUpdated(); // as the window does after the drop

        assertEquals(List.of("aborted: The connection to the host was lost."), callbacks());
        assertFalse(client.getXfer().isTransferActive());
    }
}
