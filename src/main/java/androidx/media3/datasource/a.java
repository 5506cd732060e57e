package androidx.media3.datasource;

import java.util.Map;

import app.bridge.ObjectPredicate;

/**
 * f selects the predicate: 0 passes a Map.Entry to NullFilteringHeadersMap.a, any other value
 * passes a String to b. The argument must match the chosen cast or a ClassCastException is thrown.
 */
public final class a implements ObjectPredicate {
    public final int f;

    public a(int i) {
        this.f = i;
    }

    @Override
    public final boolean apply(Object obj) {
        switch (this.f) {
            case 0:
                return DefaultHttpDataSource.NullFilteringHeadersMap.a((Map.Entry) obj);
            default:
                return DefaultHttpDataSource.NullFilteringHeadersMap.b((String) obj);
        }
    }
}
