/*
 * Adapts the two header tests of DefaultHttpDataSource.NullFilteringHeadersMap to ObjectPredicate
 * with one class. The test is fixed when the instance is built.
 */
package androidx.media3.datasource;

import java.util.Map;

import app.bridge.ObjectPredicate;

/**
 * kind selects the predicate: 0 passes a Map.Entry to NullFilteringHeadersMap.a, any other value
 * passes a String to b. The argument must match the chosen cast or a ClassCastException is thrown.
 */
public final class HeaderPredicate implements ObjectPredicate {
    /**
     * Never changes after construction, so a given predicate always runs the same test.
     */
    public final int kind;

    public HeaderPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean apply(Object obj) {
        switch (this.kind) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.a((Map.Entry) obj);
            default:
                return DefaultHttpDataSource.NullFilteringHeadersMap.b((String) obj);
        }
    }
}
