package util;

/**
 * The reminders' checks: reportInvalid is Kotlin's require and reportError its error, so a caller
 * that fails one answers with the message.
 */
public final class Logger {
    private Logger() {
    }

    public static void reportInvalid(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportError(String message) {
        throw new IllegalStateException(message);
    }
}
