/*
 * Immutable pair of a time in microseconds and a position, with value equality, a hash over both
 * fields and a readable form. ZERO is a shared pair of 0 and 0.
 */
package app.bridge;

public final class TimestampPosition {

    public static final TimestampPosition ZERO = new TimestampPosition(0L, 0L);
    public final long position;
    public final long timeUs;
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null) {
            // Requires exactly this class and both fields equal.
            if (TimestampPosition.class == o.getClass()) {
                TimestampPosition other = (TimestampPosition) o;
                if (this.timeUs == other.timeUs && this.position == other.position) {
                    return true;
                }
            }
        }
        return false;
    }

    public int hashCode() {
        // Both longs are cut to their low 32 bits. For example, timeUs 2 and position 5 hash to
        // 67, and equal pairs always hash alike.
        return (((int) this.timeUs) * 31) + ((int) this.position);
    }

    public String toString() {
        StringBuilder text = new StringBuilder("[timeUs=");
        text.append(this.timeUs);
        text.append(", position=");
        return text.append(this.position).append("]").toString();
    }

    /**
     * Argument order is time first, then position.
     */
    public TimestampPosition(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }
}
