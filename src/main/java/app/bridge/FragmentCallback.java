/*
 * Forwards handle calls to FragmentHelper.apply with the fragment fixed at construction, ignoring
 * the helper passed in.
 */
package app.bridge;

public final class FragmentCallback implements Callback {
    public final androidx.fragment.app.t fragment;

    public FragmentCallback(androidx.fragment.app.t fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void handle(FragmentHelper fragmentHelper) {
        FragmentHelper.apply(this.fragment);
    }
}
