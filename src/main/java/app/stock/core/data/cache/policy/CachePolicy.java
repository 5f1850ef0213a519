package app.stock.core.data.cache.policy;

/**
 * How old a stored copy may be and still be served instead of a request; made by CachePolicies.
 */
public final class CachePolicy {
    // In milliseconds; negative means a stored copy is never served.
    private final long maxAge;

    CachePolicy(long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Whether a copy stored at storedAt (epoch milliseconds) may be served now.
     */
    public boolean accepts(long storedAt) {
        return maxAge >= 0 && System.currentTimeMillis() - storedAt <= maxAge;
    }
}
