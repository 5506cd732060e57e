package app.bridge;

import java.security.SecureRandom;
import java.util.function.Function;

/**
 * Gives a source URL of the local media proxy its route token: 12 random hex digits, which are
 * path-safe and not yet used by the proxy.
 */
public final class ProxyIdFunction implements Function<Object, Object> {
    private static final SecureRandom random = new SecureRandom();
    public final LocalMediaProxy proxy;

    public ProxyIdFunction(LocalMediaProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public Object apply(Object sourceUrl) {
        String id;
        do {
            id = String.format("%012x", random.nextLong() & 0xffffffffffffL);
        } while (proxy.originalUrls.containsKey(id));
        return id;
    }
}
