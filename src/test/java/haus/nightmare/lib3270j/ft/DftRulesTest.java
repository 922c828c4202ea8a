package haus.nightmare.lib3270j.ft;

import static haus.nightmare.lib3270j.ft.ScriptedHost.bytes;
import static haus.nightmare.lib3270j.ft.ScriptedHost.dftInsert;
import static haus.nightmare.lib3270j.ft.ScriptedHost.dftOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLXfer;
import haus.nightmare.lib3270j.ecl.ECLXferEvent;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DFT rules a transfer rests on, with the host's side played by the test. */
class DftRulesTest {

    /**
     * Expected replies in hex, after the 5-byte TN3270E header that dft skips.
     */
    static final String OPEN_ACK = "880005d00009";
    static final String OPEN_FAILED = "880009d0000869040100";
    static final String CLOSE_ACK = "880005d04109";

    @TempDir
    Path dir;

    private ScriptedHost host;
    private Telnet3270Client client;
    private ECLXfer xfer;
    /** Ends of transfers: "complete", or "aborted" with the event's message. */
    private final BlockingQueue<String> ends = new LinkedBlockingQueue<>();

    @BeforeEach
    void connect() throws Exception {
        host = new ScriptedHost();
        client = host.connectDisplay();
        xfer = client.getXfer();
        xfer.addXferListener((ECLXferEvent e) -> {
            if (e.isCompleted() || e.isAborted()) {
                ends.add(e.isCompleted() ? "complete" : "aborted: " + e.getMessage());
            }
        });
    }

    @AfterEach
    void disconnect() throws Exception {
        client.disconnect();
        host.close();
    }

    /** Starts a download and plays the host up to the command; leaves the keyboard free afterwards. */
    private void startDownload(String name) throws Exception {
        FTConfig config = new FTConfig();
        config.setHostFilename(name);
        // Quotes are dropped for the local name, so 'A.ONE' lands in A.ONE.
        config.setLocalFilename(dir.resolve(name.replace("'", "")).toString());
        // getFile runs on another thread so this thread can play the host's side while it starts;
        // the 10 s wait bounds a start that never finishes.
        CompletableFuture<Void> started = CompletableFuture.runAsync(() -> xfer.getFile(config, null));
        host.answerClearAndReadCommand();
        started.get(10, TimeUnit.SECONDS);
    }

    /**
     * Returns null if no end comes in 10 s; the keyboard is freed either way so the next download
     * can type its command.
     */
    private String end() throws Exception {
        String e = ends.poll(10, TimeUnit.SECONDS);
        host.send(0, 0, (byte) 0xF5, (byte) 0xC3); // the host's next screen frees the keyboard
        return e;
    }

    @Test
    void recordNumbersAndTheHostsWaysOfEnding() throws Exception {
        // Each Data Insert is acknowledged with the next record number; the message stream starts again at 1.
        startDownload("'A.ONE'");
        assertEquals(OPEN_ACK, host.dft(dftOpen("FT:DATA")));
        // The acknowledgements differ only in the record number at the end, 1 then 2.
        assertEquals("88000bd04705630600000001", host.dft(dftInsert(bytes('A', 0x0D, 0x0A))));
        assertEquals("88000bd04705630600000002", host.dft(dftInsert(bytes('B', 0x0D, 0x0A))));
        assertEquals(CLOSE_ACK, host.dft(bytes(0, 5, 0xD0, 0x41, 0x12)));
        // dftMessage opens a new stream, so its Data Insert is acknowledged as record 1 again.
        assertEquals(OPEN_ACK + " 88000bd04705630600000001 " + CLOSE_ACK, host.dftMessage("TRANS03 File transfer complete$"));
        assertEquals("complete", end());

        // An end-of-file error reply from the host while data flows ends the transfer well.
        startDownload("'A.TWO'");
        host.dft(dftOpen("FT:DATA"));
        // No reply is read here; the next record read from the client must be the CLEAR of the
        // next download.
        host.send(0, 0, bytes(0xF3, 0, 9, 0xD0, 0x47, 0x08, 0x69, 0x04, 0x22, 0x00));
        assertEquals("complete", end());

        // The closing message may come in EBCDIC; any other TRANS number or a failure text aborts with that text.
        String[][] messages = {{"TRANS03 File transfer complete", "complete"},
            {"TRANS17 Record too long", "aborted: TRANS17 Record too long"},
            {"Member NOT FOUND", "aborted: Member NOT FOUND"}};
        for (int i = 0; i < messages.length; i++) {
            startDownload("'A.M" + i + "'");
            host.dft(dftOpen("FT:MSG "));
            // Only the first message goes in IBM037; the others are plain ASCII, as dftMessage
            // sends.
            byte[] text = (messages[i][0] + "$").getBytes(i == 0 ? Charset.forName("IBM037") : Charset.forName("US-ASCII"));
            host.dft(dftInsert(text));
            assertEquals(messages[i][1], end());
            // The message stream is closed after its end has been seen; the reply is not checked.
            host.dft(bytes(0, 5, 0xD0, 0x41, 0x12));
        }
    }

    @Test
    void cancelAndAStrayOpenReachTheHost() throws Exception {
        // An Open with no transfer set up is refused.
        assertEquals(OPEN_FAILED, host.dft(dftOpen("FT:DATA")));

        // A cancelled download answers the host's next Data Insert with an error reply.
        startDownload("'A.BIG'");
        host.dft(dftOpen("FT:DATA"));
        host.dft(dftInsert(bytes('A', 0x0D, 0x0A)));
        xfer.cancelTransfer();
        assertEquals("aborted: Transfer cancelled by user", end());
        // The cancel reaches the host only as an error reply to its next Data Insert.
        assertEquals("880009d0470869040100", host.dft(dftInsert(bytes('B', 0x0D, 0x0A))));
        // Cancelling reports an abort at once, and sending that error reply brings a second one.
        assertEquals("aborted: Transfer cancelled by user", ends.poll(10, TimeUnit.SECONDS), "the abort that ends it");
        assertFalse(xfer.isTransferActive());
    }
}
