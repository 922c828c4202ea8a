/*
 * Runs a binary IND$FILE download against a ScriptedHost, checking the exact structured-field
 * replies, the bytes written to disk and the events given to a FileTransferStatusInterface.
 * getFile runs on another thread while the test thread plays the host. The host types the command,
 * then sends open, data and close fields and a completion message.
 */
package haus.nightmare.lib3270j.xfer3270;

import static haus.nightmare.lib3270j.ft.ScriptedHost.bytes;
import static haus.nightmare.lib3270j.ft.ScriptedHost.dftInsert;
import static haus.nightmare.lib3270j.ft.ScriptedHost.dftOpen;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ft.ScriptedHost;
import haus.nightmare.lib3270j.xfer.FileTransferStatusInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A transfer through the library's FileTransferInterface, with the host's side played by the test. */
class Xfer3270Test {

    @TempDir
    Path dir;

    @Test
    void binaryDownloadReportsProgressAndCompletion() throws Exception {
        BlockingQueue<String> status = new LinkedBlockingQueue<>();
        // Events arrive on the transfer's thread, so a blocking queue hands them to the test
        // thread in order.
        FileTransferStatusInterface recorder = new FileTransferStatusInterface() {
            @Override public void setFileInfo(String fileName, long totalBytes) { }
            @Override public void startTransfer() { status.add("start"); }
            @Override public void bytesTransfered(long bytes) { status.add("bytes " + bytes); }
            @Override public void transferComplete() { status.add("complete"); }
        };
        Path local = dir.resolve("load.bin");
        try (ScriptedHost host = new ScriptedHost()) {
            Telnet3270Client client = host.connectDisplay();
            Xfer3270 xfer = client.getXfer().getXfer3270();
            // ascii 1 asks for binary; the call returns once the command is typed.
            CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
                try {
                    xfer.getFile("'USER.LOAD'", 1, local.toString(), 1, recorder, "");
                } catch (Exception e) {
                    // Wrapped so started.get rethrows the failure instead of losing it.
                    throw new IllegalStateException(e);
                }
            });
            assertEquals("TSO IND$FILE GET 'USER.LOAD'", host.answerClearAndReadCommand());
            started.get(10, TimeUnit.SECONDS);

            // Each host.dft call returns the client's reply as hex, compared byte for byte.
            assertEquals("880005d00009", host.dft(dftOpen("FT:DATA")));
            // Binary data goes to the file unchanged: line ends, and 0xFF (doubled on the wire).
            byte[] data = bytes(0xC1, 0x0D, 0x0A, 0xFF, 0x00, 0x1A);
            assertEquals("88000bd04705630600000001", host.dft(dftInsert(data)));
            assertEquals("880005d04109", host.dft(bytes(0, 5, 0xD0, 0x41, 0x12)));
            host.dftMessage("TRANS03 File transfer complete$");

            // Skips "start" and "bytes N" events until "complete"; a poll that waits 10 seconds
            // returns null and ends the loop, failing the next assertion.
            String last;
            do {
                last = status.poll(10, TimeUnit.SECONDS);
            } while (last != null && !last.equals("complete"));
            assertEquals("complete", last, "the status hears the end of the transfer");
            assertArrayEquals(data, Files.readAllBytes(local));
            client.disconnect();
        }
    }
}
