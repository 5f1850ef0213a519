package app.stock.core.data.cache.policy;

public final class CachePolicies {

    private CachePolicies() {
    }

    /**
     * Serves the stored copy while it is at most maxAge milliseconds old, else requests and stores.
     */
    public static CachePolicy maxAge(long maxAge) {
        return new CachePolicy(maxAge);
    }

    /**
     * Always requests, and stores the result.
     */
    public static CachePolicy forceRefresh() {
        return new CachePolicy(-1);
    }
}
