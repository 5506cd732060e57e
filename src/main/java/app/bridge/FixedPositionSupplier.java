/*
 * Holds one fixed long and hands it to two media library callbacks, as a player position supplier
 * and as a bandwidth sample eviction check, each delegating to a static helper with that value.
 */
package app.bridge;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.exoplayer.upstream.experimental.SlidingWeightedAverageBandwidthStatistic;

import java.util.Deque;

public final class FixedPositionSupplier implements SimpleBasePlayer.PositionSupplier, SlidingWeightedAverageBandwidthStatistic.SampleEvictionFunction {
    /**
     * Set once at construction and read by both methods.
     */
    public final long position;

    public FixedPositionSupplier(long position) {
        this.position = position;
    }

    @Override // androidx.media3.common.SimpleBasePlayer.PositionSupplier
    public long get() {
        return SimpleBasePlayer.PositionSupplier.a(this.position);
    }

    @Override // androidx.media3.exoplayer.upstream.experimental.SlidingWeightedAverageBandwidthStatistic.SampleEvictionFunction
    public boolean shouldEvictSample(Deque list) {
        return SlidingWeightedAverageBandwidthStatistic.b(this.position, list);
    }
}
