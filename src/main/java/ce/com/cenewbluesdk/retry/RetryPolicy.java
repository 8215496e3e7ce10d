/*
 * Tracks a retry budget of five and an attempt count that picks a backoff delay; the two counters
 * are reset separately.
 */
package ce.com.cenewbluesdk.retry;

public class RetryPolicy implements RetryStrategy {
    private final int maxRetries = 5;
    private int retriesLeft;
    private int attempts;
    private long[] backoffDelays;

    public RetryPolicy() {
        retriesLeft = maxRetries;
        attempts = 0;
        backoffDelays = new long[]{2000, 5000, 5000, 5000};
    }

    @Override
    public boolean consumeRetry() {
        // Decrements before testing, so from full the first five calls return true and the sixth
        // and later return false.
        return --retriesLeft >= 0;
    }


    @Override
    public void resetAttempts() {
        attempts = 0;
    }


    @Override
    public long getDelay() {
        // Every ten attempts step to the next delay, capped at the last entry: 7 attempts give
        // 2000, 12 or 40 give 5000.
        int retryIndex = attempts / 10;
        if (retryIndex > 3) retryIndex = 3;
        return backoffDelays[retryIndex];
    }

    @Override
    public int getAttempts() {
        return attempts;
    }

    @Override
    public void incrementAttempts() {
        attempts++;
    }

    @Override
    public void exhaustRetries() {
        // -1 makes the next consumeRetry return false until restoreRetries is called.
        retriesLeft = -1;
    }


    @Override
    public void restoreRetries() {
        retriesLeft = maxRetries;
    }
}
