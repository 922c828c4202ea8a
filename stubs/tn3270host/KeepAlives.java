// Stand-in for a TN3270(E) host (a mainframe), used to try and test the client. It is NOT a real host.
// This file: the count and spacing of the keep-alives one connection receives, for the log.
package tn3270host;

/** Counts a connection's keep-alives (IAC NOP, DO TIMING-MARK) and measures the time between them. */
final class KeepAlives {

    private final long opened = System.nanoTime();
    private long last;
    private int count;

    /** Notes one keep-alive; returns ", #n, s.s s after the previous one" (or "after connecting"). */
    synchronized String seen() {
        long now = System.nanoTime();
        String since = String.format("%.1f s after %s", (now - (count == 0 ? opened : last)) / 1e9,
                count == 0 ? "connecting" : "the previous one");
        last = now;
        return ", #" + ++count + ", " + since;
    }
}
