package app.stock.core.data.cache;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.stock.core.data.cache.key.CacheKeyFactory;
import app.stock.core.data.cache.policy.CachePolicy;
import app.stock.core.data.cache.result.CacheResult;
import app.stock.core.data.cache.result.CacheSource;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of request results: one JSON file per key in the directory, holding the cache
 * version, the time the value was fetched and the value itself.
 */
public final class DataCache {
    private final int version;
    private final File directory;
    private final CacheKeyFactory keyFactory;
    private final long maxSize;
    private final Gson gson = new Gson();

    private DataCache(Builder builder) {
        version = builder.version;
        directory = builder.directory;
        keyFactory = builder.keyFactory;
        maxSize = builder.maxSize;
    }

    /**
     * For compose on the request: when the policy accepts the stored copy it is emitted and the
     * request is not subscribed; otherwise the request's value is stored and emitted. Runs on the
     * subscribing thread.
     */
    public <T> ObservableTransformer<T, CacheResult<T>> fetch(String key, Type type, CachePolicy policy) {
        return upstream -> Observable.defer(() -> {
            CacheResult<T> stored = load(key, type);
            if (stored != null && policy.accepts(stored.getTimestamp())) {
                return Observable.just(stored);
            }
            return upstream.map(data -> save(key, data));
        });
    }

    /**
     * Drops the stored copy, so the next fetch of the key goes to the request.
     */
    public synchronized void remove(String key) {
        new File(directory, keyFactory.create(key)).delete();
    }

    private synchronized <T> CacheResult<T> load(String key, Type type) {
        File file = new File(directory, keyFactory.create(key));
        if (!file.exists()) {
            return null;
        }
        // An entry of another cache version, or one that does not parse, counts as missing.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject entry = JsonParser.parseReader(reader).getAsJsonObject();
            if (entry.get("version").getAsInt() != version) {
                return null;
            }
            T data = gson.fromJson(entry.get("data"), type);
            return new CacheResult<>(data, CacheSource.Disk, entry.get("timestamp").getAsLong());
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized <T> CacheResult<T> save(String key, T data) {
        CacheResult<T> result = new CacheResult<>(data, CacheSource.Remote, System.currentTimeMillis());
        JsonObject entry = new JsonObject();
        entry.addProperty("version", version);
        entry.addProperty("timestamp", result.getTimestamp());
        entry.add("data", gson.toJsonTree(data));
        // The system may clear the cache directory at any time, so it is made again here.
        directory.mkdirs();
        // A failed write only loses the cached copy; the fetched value is still delivered.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, keyFactory.create(key))), StandardCharsets.UTF_8)) {
            gson.toJson(entry, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        trim();
        return result;
    }

    /**
     * Deletes the least recently written entries until the directory fits in maxSize.
     */
    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; total > maxSize && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    public static final class Builder {
        private int version;
        private File directory;
        private CacheKeyFactory keyFactory;
        private long maxSize;

        /**
         * Entries written under another version are not served.
         */
        public Builder version(int version) {
            this.version = version;
            return this;
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder keyFactory(CacheKeyFactory keyFactory) {
            this.keyFactory = keyFactory;
            return this;
        }

        /**
         * Bytes on disk before the oldest entries are deleted.
         */
        public Builder maxSize(long maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public DataCache build() {
            return new DataCache(this);
        }
    }
}
