/*
 * Sends at most one impression notification per instance, gated by the NOTIFY_IMPRESSION flag read
 * through zzbe.zzc() and by an AtomicBoolean. zzg triggers it for config type 1, and zzr for types
 * 2 and 4 through 7. The InputHolder is dispatched to observers only when adInfo is present with
 * zza equal to 3.
 */
package app.bridge;

import com.google.android.gms.ads.internal.client.zzbe;
import com.google.android.gms.ads.internal.client.zzu;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImpressionNotifier extends ObservableBase implements AdImpressionListener, Startable {
    public final AdConfig config;
    public final AtomicBoolean impressionSent = new AtomicBoolean();

    public ImpressionNotifier(final Set set, final AdConfig adConfig) {
        super(set);
        this.config = adConfig;
    }

    public final void maybeNotifyImpression() {
        final FlagKey flag = AdFlags.NOTIFY_IMPRESSION;
        // The sent marker is set even if adInfo then fails the check, so no later call retries.
        if (((Boolean) zzbe.zzc().a(flag)).booleanValue() && this.impressionSent.compareAndSet(false, true)) {
            final zzu info = this.config.adInfo;
            if (info != null && info.zza == 3) {
                dispatch(new InputHolder(info, 24));
            }
        }
    }

    @Override
    public final void zzg() {
        final AdConfig config = this.config;
        if (config.type == 1) {
            this.maybeNotifyImpression();
        }
    }

    @Override
    public final void zzr() {
        final AdConfig config = this.config;
        final int b = config.type;
        switch (b) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                this.maybeNotifyImpression();
            // Type 3 and all other types notify nothing; the cases above fall through to this
            // return.
            case 3:
            default:
                return;
        }
    }
}
