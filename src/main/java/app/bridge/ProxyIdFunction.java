/*
 * Makes random route tokens from a shared SecureRandom; the source URL argument does not affect
 * the result.
 */
package app.bridge;

import java.security.SecureRandom;
import java.util.function.Function;

/**
 * Gives a source URL of the local media proxy its route token: 12 random hex digits, which are
 * path-safe.
 */
public final class ProxyIdFunction implements Function<Object, Object> {
    private static final SecureRandom random = new SecureRandom();

    public ProxyIdFunction(LocalMediaProxy proxy) {
    }

    @Override
    public Object apply(Object sourceUrl) {
        // The mask keeps 48 bits, which %012x pads to 12 hex digits, so 0xabc gives 000000000abc.
        return String.format("%012x", random.nextLong() & 0xffffffffffffL);
    }
}
