/*
 * An ActiveState implementation that always reports active: isActive is true, isInactive is false,
 * and self returns this instance.
 */
package app.bridge;

public final class ActiveStatus extends BaseActiveHolder implements ActiveState {
    @Override
    public final ActiveStatus self() {
        return this;
    }

    @Override
    public final boolean isInactive() {
        return false;
    }

    @Override
    public final boolean isActive() {
        return true;
    }
}
