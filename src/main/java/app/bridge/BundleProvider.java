/*
 * Turns a stored target into a Bundle, with an integer kind fixed at construction choosing which
 * saving call applies.
 */
package app.bridge;

import android.os.Bundle;

public final class BundleProvider implements BundleSupplier {
    public final int kind;
    public final Object target;

    public BundleProvider(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Bundle getBundle() {
        final int kind = this.kind;
        // Kinds 0 and 1 cast target to their own types, and any other kind treats it as a
        // StateBundleSource; a target that does not match throws ClassCastException.
        switch (kind) {
            case 0: {
                return FragmentHelper.saveFragmentState((androidx.fragment.app.t)this.target);
            }
            case 1: {
                return ((androidx.fragment.app.y)this.target).V();
            }
            default: {
                return StateBundleSource.saveState((StateBundleSource)this.target);
            }
        }
    }
}
