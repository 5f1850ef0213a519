package app.stock.core.data.cache.result;

public enum CacheSource {
    /** Fetched by the request just now. */
    Remote,
    /** Read back from the cache directory. */
    Disk
}
