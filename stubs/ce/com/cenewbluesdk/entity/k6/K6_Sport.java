/*
 * Stand-in for the vendor ring SDK's steps record (start in Unix seconds, steps, distance in m,
 * calories in cal, duration in s).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_Sport {
    private final long starTime;
    private final int walkSteps;
    private final int distance;
    private final int calories;
    private final int duration;

    public K6_Sport(long starTime, int walkSteps, int distance, int calories, int duration) {
        this.starTime = starTime;
        this.walkSteps = walkSteps;
        this.distance = distance;
        this.calories = calories;
        this.duration = duration;
    }

    public long getStarTime() {
        return starTime;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    public int getDuration() {
        return duration;
    }
}
