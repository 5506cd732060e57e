/*
 * Records ad lifecycle timings into a shared AdSessionStats under its lock, taking times from
 * SystemClock.elapsedRealtime. onAdLoadStarted sets loadTime, and the click, return, resume and
 * impression timestamps are recorded only after that, since each checks loadTime against -1.
 * Clicks append a ClickEvent and bump both per-session and aggregate counters, and zza stamps a
 * return time on the most recent click. Changes are pushed through stats.aggregate.update, and
 * aggregate counters are guarded by nested locks taken in the order stats, aggregate, counters.
 */
package app.bridge;

import android.os.SystemClock;

import com.google.android.gms.ads.internal.client.zza;

public final class AdStatsListener implements AdLoadStartedListener, zza, AdAppEventListener, AdImpressionListener, AdLifecycleListener, AdRequestListener {
    public final AdSessionHost session;
    public final AdSessionStats stats;

    public AdStatsListener(AdSessionHost adSessionHost, AdSessionStats stats) {
        this.session = adSessionHost;
        this.stats = stats;
    }

    @Override
    public final void onAdLoadStarted(final AdUnit adUnit) {
        final AdSessionHost adSessionHost = this.session;
        final AdSessionStats stats = this.stats;
        ((DefaultSessionHost) adSessionHost).getClass();
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        synchronized (stats.lock) {
            stats.loadTime = elapsedRealtime;
            // elapsedRealtime is never negative, so this check passes and the aggregate is
            // updated; the other handlers compare against -1 to mean not yet recorded.
            if (elapsedRealtime != -1) {
                stats.aggregate.update(stats);
            }
        }
    }

    @Override
    public final void zza() {
        AdSessionStats stats = this.stats;
        synchronized (stats.lock) {
            // Only the latest click gets a return time, and only once: a second call finds
            // returnTime already set and changes nothing.
            if (stats.loadTime != -1 && !stats.clicks.isEmpty()) {
                ClickEvent click = (ClickEvent) stats.clicks.getLast();
                if (click.returnTime == -1) {
                    ((DefaultSessionHost) click.stats.clock).getClass();
                    click.returnTime = SystemClock.elapsedRealtime();
                    stats.aggregate.update(stats);
                }
            }
        }
    }

    @Override
    public final void zzb() {
    }

    @Override
    public final void zzc() {
    }

    @Override
    public final void zze() {
    }

    @Override
    public final void zzf() {
    }

    @Override
    public final void onAdResumed() {
        AdSessionStats stats = this.stats;
        synchronized (stats.lock) {
            // resumeTime is overwritten on each resume after load, so it holds the latest one, and
            // no aggregate update follows.
            if (stats.loadTime != -1) {
                ((DefaultSessionHost) stats.clock).getClass();
                stats.resumeTime = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public final void zzh() {
    }

    @Override
    public final void zzr() {
        AdSessionStats stats = this.stats;
        synchronized (stats.lock) {
            // The impression timestamp is set once per load, but the counter below is incremented
            // on every call, even before load or on repeats.
            if (stats.loadTime != -1 && stats.impressionTime == -1) {
                ((DefaultSessionHost) stats.clock).getClass();
                stats.impressionTime = SystemClock.elapsedRealtime();
                stats.aggregate.update(stats);
            }
            StatsAggregate aggregate = stats.aggregate;
            // Locks nest as stats, then aggregate, then counters, the same order as in
            // onAdClicked; taking them in another order elsewhere could deadlock.
            synchronized (aggregate.lock) {
                StatsCounters counters = aggregate.counters;
                synchronized (counters.lock) {
                    counters.impressions++;
                }
            }
        }
    }

    @Override
    public final void onAdAppEvent(final AppEventSender sender, final String s, final String s2) {
    }

    @Override
    public final void onAdClicked() {
        AdSessionStats stats = this.stats;
        synchronized (stats.lock) {
            // Clicks before load are dropped entirely: no ClickEvent, no per-session count and no
            // aggregate count.
            if (stats.loadTime != -1) {
                ClickEvent click = new ClickEvent(stats);
                ((DefaultSessionHost) stats.clock).getClass();
                click.clickTime = SystemClock.elapsedRealtime();
                stats.clicks.add(click);
                stats.clickCount++;
                StatsAggregate aggregate = stats.aggregate;
                synchronized (aggregate.lock) {
                    StatsCounters counters = aggregate.counters;
                    synchronized (counters.lock) {
                        counters.clicks++;
                    }
                }
                // The aggregate update runs after the counter bump, so it sees the new click in
                // both the list and the counters.
                stats.aggregate.update(stats);
            }
        }
    }

    @Override
    public final void onAdFailed(final AdFailure failure) {
    }

    @Override
    public final void onAdMuted(final boolean b) {
    }

    @Override
    public final void onAdRequest(final AdRequestInfo request) {
    }

    @Override
    public final void onAdRequestFailed(final AdRequestInfo request) {
        // Failed requests and fetches both count as a request in the aggregate counters, with no
        // loadTime check.
        AdSessionStats stats = this.stats;
        synchronized (stats.lock) {
            StatsAggregate aggregate = stats.aggregate;
            synchronized (aggregate.lock) {
                aggregate.counters.recordRequest();
            }
        }
    }

    @Override
    public final void onAdVisibility(final boolean b) {
    }

    @Override
    public final void onAdFetch(final AdRequestInfo request) {
        AdSessionStats stats = this.stats;
        synchronized (stats.lock) {
            StatsAggregate aggregate = stats.aggregate;
            synchronized (aggregate.lock) {
                aggregate.counters.recordRequest();
            }
        }
    }
}
