/*
 * Queues diagnostics and, once markReady has run, hands each distinct exception type and reason
 * pair to Themis.ReportCustomExceptionEx. report drops keys already pending, in flight or
 * delivered, caps the queue, then flushes up to two; markReady flushes up to eight. The three
 * collections and the flushing flag are guarded by LOCK, only one thread flushes at a time, and
 * delivery itself runs outside the lock.
 */
package xd.sce.game;

import android.util.Log;

import com.tds.themis.Themis;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class JniDiagnosticReporter {
    private static final String TAG = "JniDiagnostic";
    private static final int MAX_PENDING = 8;
    private static final int MAX_REMEMBERED = 32;
    private static final int MAX_FLUSH_PER_REPORT = 2;
    private static final Object LOCK = new Object();
    private static final LinkedHashMap<Key, String> pending = new LinkedHashMap<>();
    private static final LinkedHashSet<Key> inflight = new LinkedHashSet<>();
    private static final LinkedHashSet<Key> remembered = new LinkedHashSet<>();
    private static volatile boolean ready;
    private static boolean flushing;

    private JniDiagnosticReporter() {}

    // exceptionType and reason together identify a diagnostic; each one is delivered once.
    public static void report(final String exceptionType, final String reason,
                              final String errorMessage) {
        report(exceptionType, reason, errorMessage, null);
    }

    public static void report(final String exceptionType, final String reason,
                              final String errorMessage, final String crashLog) {
        // Nulls become "" so Key equality and hashing never see null.
        final String type = exceptionType == null ? "" : exceptionType;
        final String key = reason == null ? "" : reason;
        final Key pendingKey = new Key(type, key);
        synchronized (LOCK) {
            if (!remembered.contains(pendingKey) && !pending.containsKey(pendingKey)
                    && !inflight.contains(pendingKey)) {
                // E.g. 5 pending plus 3 in flight makes 8, so a new key is dropped; since
                // delivered keys stay in remembered, at most 32 distinct keys are ever accepted.
                if (pending.size() + inflight.size() < MAX_PENDING
                        && remembered.size() + pending.size() + inflight.size() < MAX_REMEMBERED) {
                    String stacktrace = errorMessage == null ? "" : errorMessage;
                    String attachment = crashLog == null ? "" : crashLog;
                    pending.put(pendingKey, stacktrace + "\n---SCE_LOG---\n" + attachment);
                } else {
                    Log.d(TAG, "diagnostic queue is full, dropping: " + key);
                }
            }
        }
        // Caps the delivery work done on the reporting thread.
        flushUpTo(MAX_FLUSH_PER_REPORT);
    }

    public static void markReady() {
        synchronized (LOCK) {
            ready = true;
        }
        flushUpTo(MAX_PENDING);
    }

    private static void flushUpTo(int maximumSuccesses) {
        synchronized (LOCK) {
            // If another thread is flushing, this call returns and that thread's loop picks up the
            // new entry unless it has already reached its limit.
            if (!ready || flushing) return;
            flushing = true;
        }
        boolean released = false;
        try {
            int delivered = 0;
            while (delivered < maximumSuccesses) {
                Key key;
                String message;
                synchronized (LOCK) {
                    // The flag is cleared under the same lock that found nothing to send, so a
                    // report queued right after drains itself.
                    if (!ready || pending.isEmpty()) {
                        flushing = false;
                        released = true;
                        return;
                    }
                    // LinkedHashMap iteration yields the oldest pending entry first.
                    Iterator<Map.Entry<Key, String>> iterator = pending.entrySet().iterator();
                    Map.Entry<Key, String> entry = iterator.next();
                    key = entry.getKey();
                    message = entry.getValue();
                    iterator.remove();
                    // Marking the key in flight keeps duplicate reports during delivery from
                    // queueing it again.
                    inflight.add(key);
                }

                int separator = message.indexOf("\n---SCE_LOG---\n");
                String stacktrace = separator >= 0 ? message.substring(0, separator) : message;
                String attachment = separator >= 0 ? message.substring(separator + "\n---SCE_LOG---\n".length()) : "";
                // Called outside the lock so other threads can still report while the call runs.
                boolean success = deliver(key.exceptionType, key.reason, stacktrace, attachment);
                synchronized (LOCK) {
                    inflight.remove(key);
                    if (success) {
                        remembered.add(key);
                    } else if (!pending.containsKey(key) && pending.size() < MAX_PENDING) {
                        pending.put(key, message);
                    }
                    // Failures count too, so a key that keeps failing cannot spin this loop past
                    // its limit.
                    delivered++;
                }
            }
        } finally {
            // Releases the flag when the loop stops at its limit or throws.
            if (!released) {
                synchronized (LOCK) {
                    flushing = false;
                }
            }
        }
    }

    private static boolean deliver(final String exceptionType, final String reason,
                                   final String errorMessage, final String crashLog) {
        final String crash = crashLog == null ? "" : crashLog;
        final String message = errorMessage == null ? "" : errorMessage;
        try {
            Themis.ReportCustomExceptionEx(exceptionType, reason, message, false, crash, crash.length());
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "JNI diagnostic delivery failed: " + reason, e);
            return false;
        }
    }

    /**
     * Identity of a diagnostic in the hash collections; both fields are non-null because report
     * replaces nulls.
     */
    private static final class Key {
        final String exceptionType;
        final String reason;

        Key(String exceptionType, String reason) {
            this.exceptionType = exceptionType;
            this.reason = reason;
        }

        @Override
        public boolean equals(Object value) {
            if (this == value) return true;
            if (!(value instanceof Key)) return false;
            Key key = (Key) value;
            return exceptionType.equals(key.exceptionType) && reason.equals(key.reason);
        }

        @Override
        public int hashCode() {
            return exceptionType.hashCode() * 31 + reason.hashCode();
        }
    }
}
