package i1;

/** Kotlin's error(message): throws IllegalStateException with the message. */
public final class c_2 {
    public static void l(String message) {
        throw new IllegalStateException(message);
    }
}
