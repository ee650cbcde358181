/*
 * Estimates transfer rate from eight 250 ms buckets kept in a ring, covering up to 2 s. Each
 * bucket is keyed by its absolute bucket number, so a slot whose stamp is stale is reset before it
 * is reused. bytesPerSecond sums the buckets still inside the ring's span and divides by the
 * elapsed time, capped at 2000 ms. shouldReport throttles progress updates separately.
 */
package com.github.welnerix.mobiledebug;

import java.util.Arrays;

/** Time-bucketed byte counter for a smooth transfer rate. */
public final class MobileDebugTransferStats {
    private static final int BUCKETS = 8;
    private static final int BUCKET_MS = 250;

    private final long[] stamps = new long[BUCKETS];
    private final long[] bytes = new long[BUCKETS];
    private final long startedMs;
    private long lastReportMs = Long.MIN_VALUE;
    private boolean finalReported;

    public MobileDebugTransferStats(long startedMs) {
        this.startedMs = startedMs;
        Arrays.fill(stamps, Long.MIN_VALUE);
    }

    public synchronized void received(long count, long nowMs) {
        if (count <= 0)
            return;
        // For example, with startedMs 0, now 1300 falls in bucket 5 at index 5. Now 2300 falls in
        // bucket 9 at index 1, and that slot is reset because its stamp differs.
        long bucket = Math.max(startedMs, nowMs) / BUCKET_MS;
        int index = (int) (bucket % BUCKETS);
        if (stamps[index] != bucket) {
            stamps[index] = bucket;
            bytes[index] = 0;
        }
        bytes[index] += count;
    }

    public boolean measuring(long nowMs) {
        return nowMs - startedMs < BUCKET_MS;
    }

    public synchronized long bytesPerSecond(long nowMs) {
        // For example, 1000 ms after start with 5000 bytes counted, the result is 5000 B/s. Before
        // 250 ms have passed the result is 0.
        long window = Math.min((long) BUCKETS * BUCKET_MS, nowMs - startedMs);
        if (window < BUCKET_MS)
            return 0;
        long current = nowMs / BUCKET_MS;
        long total = 0;
        for (int index = 0; index < BUCKETS; ++index) {
            if (stamps[index] == Long.MIN_VALUE || current < stamps[index]
                    || current - stamps[index] >= BUCKETS)
                continue;
            total += bytes[index];
        }
        return (long) (total * 1000.0 / window);
    }

    /** Allow at most one ordinary update per second; always allow a single final update. */
    public synchronized boolean shouldReport(long nowMs, boolean finalReport) {
        if (finalReport && finalReported)
            return false;
        if (lastReportMs != Long.MIN_VALUE && nowMs - lastReportMs < 1000
                && !finalReport)
            return false;
        lastReportMs = nowMs;
        finalReported |= finalReport;
        return true;
    }
}
