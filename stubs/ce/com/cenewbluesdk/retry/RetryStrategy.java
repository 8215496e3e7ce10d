/*
 * Stand-in for the vendor ring SDK's retry strategy interface (implemented by RetryPolicy).
 */
package ce.com.cenewbluesdk.retry;

public interface RetryStrategy {
    boolean consumeRetry();

    void resetAttempts();

    long getDelay();

    int getAttempts();

    void incrementAttempts();

    void exhaustRetries();

    void restoreRetries();
}
