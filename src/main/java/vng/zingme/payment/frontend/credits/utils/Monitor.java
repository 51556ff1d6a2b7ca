/*
 * Adds timings to a running count, total, minimum and maximum under the instance lock, and prints
 * them as a one-row HTML table.
 */
package vng.zingme.payment.frontend.credits.utils;

/**
 * Timing stats of one controller, in microseconds.
 */
public class Monitor {

    private long count = 0;
    private long total = 0;
    private long min = 0;
    private long max = 0;

    public synchronized void addMicro(long micro) {
        // The first sample sets min directly, because otherwise the starting 0 would remain the
        // minimum forever.
        min = count == 0 ? micro : Math.min(min, micro);
        max = Math.max(max, micro);
        total += micro;
        count++;
    }

    public synchronized String dumpHtmlStats() {
        // The average uses integer division, so total 10 over count 3 shows 3. With no samples it
        // shows 0 instead of dividing by zero.
        return "<table border='1'><tr><th>count</th><th>total (us)</th><th>average (us)</th>"
                + "<th>min (us)</th><th>max (us)</th></tr><tr><td>" + count + "</td><td>" + total
                + "</td><td>" + (count == 0 ? 0 : total / count) + "</td><td>" + min + "</td><td>" + max
                + "</td></tr></table>";
    }
}
