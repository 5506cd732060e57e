package app.bridge;

/**
 * Pairs a time in microseconds with a position; ZERO is 0 for both.
 */
public final class TimestampPosition {

    public static final TimestampPosition ZERO = new TimestampPosition(0L, 0L);
    public final long position;
    public final long timeUs;
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null) {
            Class<?> classOfO = o.getClass();
            if (TimestampPosition.class == classOfO) {
                TimestampPosition timestampPosition = (TimestampPosition) o;
                if (this.timeUs == timestampPosition.timeUs && this.position == timestampPosition.position) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both longs are truncated to int, so equal objects hash alike. Example: timeUs 1, position 2
     * gives 33.
     */
    public int hashCode() {
        return (((int) this.timeUs) * 31) + ((int) this.position);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[timeUs=");
        sb.append(this.timeUs);
        sb.append(", position=");
        return sb.append(this.position).append("]").toString();
    }

    public TimestampPosition(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }
}
