/*
 * Passes a Set straight to the ObservableBase constructor and adds nothing else.
 */
package app.bridge;

import java.util.Set;

public final class SetWrapper extends ObservableBase {
    public SetWrapper(final Set set) {
        super(set);
    }
}
