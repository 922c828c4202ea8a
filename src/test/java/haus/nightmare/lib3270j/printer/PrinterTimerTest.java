package haus.nightmare.lib3270j.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PrinterTimerTest {

    @Test
    void lu3WriteWithoutStartPrintIsFlushedAfterTheTimeout() throws Exception {
        PrinterConfig config = new PrinterConfig();
        config.setAutoFlushTimeoutMs(50);
        PD3270 pd = new PD3270(config);
        PrintPS3270 ps = new PrintPS3270(config, pd, new EbcdicTranslator());
        // Write, WCC without start-print, then "HI" in EBCDIC.
        ps.process3270PrintDS(new byte[] {(byte) 0xF1, 0x40, (byte) 0xC8, (byte) 0xC9}, 0, 4);
        assertEquals("", pd.getCapturedText());
        long deadline = System.currentTimeMillis() + 3000;
        while (!pd.getCapturedText().contains("HI") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(pd.getCapturedText().startsWith("HI"));
    }

    @Test
    void oneShotFiresOnceAndCancelBeforeExpiryPreventsIt() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        CountDownLatch first = new CountDownLatch(1);
        Timer once = new Timer(20, e -> { fired.incrementAndGet(); first.countDown(); }, false, "once");
        once.start();
        assertTrue(first.await(2, TimeUnit.SECONDS));
        Thread.sleep(120);
        assertEquals(1, fired.get());

        AtomicInteger cancelledFired = new AtomicInteger();
        Timer cancelled = new Timer(100, e -> cancelledFired.incrementAndGet(), false, "cancelled");
        cancelled.start();
        cancelled.cancel();
        Thread.sleep(200);
        assertEquals(0, cancelledFired.get());
    }

    @Test
    void repeatingFiresUntilCancelled() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        Timer repeating = new Timer(15, e -> { fired.incrementAndGet(); three.countDown(); }, true, "repeat");
        repeating.start();
        assertTrue(three.await(2, TimeUnit.SECONDS));
        repeating.cancel();
        int atCancel = fired.get();
        Thread.sleep(100);
        assertEquals(atCancel, fired.get());
    }
}
