package haus.nightmare.lib3270j;

import java.util.function.BooleanSupplier;

/** Waiting in tests for what a session's reader thread does. */
public final class TestWait {

    private TestWait() {
    }

    /** Waits up to 10 s for a condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 10000, condition);
    }

    /** Waits up to the given time for a condition, or fails naming what did not come. */
    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Unlike the Swing version, the condition runs on the calling thread. It is checked at
        // least once even when millis is 0, then every 10 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
