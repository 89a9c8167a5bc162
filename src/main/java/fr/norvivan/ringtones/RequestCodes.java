/*
 * Hands out 1, 2, 3 and so on from a static counter, synchronized so that concurrent callers never
 * share a code; the counter restarts with each process.
 */
package fr.norvivan.ringtones;

/**
 * Request codes that keep each PendingIntent of the app distinct.
 */
public final class RequestCodes {
    private static int last;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++last;
    }
}
