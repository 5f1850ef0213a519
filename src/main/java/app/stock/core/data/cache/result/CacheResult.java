package app.stock.core.data.cache.result;

/**
 * A value from DataCache with where it came from and when it was fetched (epoch milliseconds).
 */
public final class CacheResult<T> {
    private final T data;
    private final CacheSource source;
    private final long timestamp;

    public CacheResult(T data, CacheSource source, long timestamp) {
        this.data = data;
        this.source = source;
        this.timestamp = timestamp;
    }

    public T getData() {
        return data;
    }

    public CacheSource getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
