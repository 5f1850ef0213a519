package app.stock.core.data.cache.result;

public final class ResultMapper {

    private ResultMapper() {
    }

    public static <T> T unwrap(CacheResult<T> result) {
        return result.getData();
    }
}
