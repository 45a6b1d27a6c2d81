package com.selvario.libad;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded LRU cache of ad bitmaps keyed by URL. It also requests the images for a batch of ads and
 * reports to a listener once every request has answered.
 */
class ImageCache implements MadClient.GetImageResponseHandler {
    private static final String TAG = "IMAGE_CACHE";
    private static final boolean isDebugable = false;

    /**
     * LinkedHashMap <key, value>
     *     key: URL
     *     value: Bitmap object
     */
    private final LinkedHashMap<String, Bitmap> memoryCache;

    private static final int MAX_CACHED_IMAGE_NUM = 8;
    private static final int FALLBACK_CACHED_IMAGE_NUM = 3;

    private int reqCount = 0;
    private int currReceivedImageCount = 0;

    private ImageCachingListener listener = null;


    /**
     * Size of this cache in units. Not necessarily the number of elements.
     */
    private int size;
    private int maxSize;

    private int putCount;
    private int createCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * Creates a cache holding up to MAX_CACHED_IMAGE_NUM images.
     */
    public ImageCache() {
        this(MAX_CACHED_IMAGE_NUM);
    }

    /**
     * @param maxSize for number of caching images; if maxSize <= 0, 3 is used
     */
    public ImageCache(int maxSize) {
        this.maxSize = (maxSize <= 0) ? FALLBACK_CACHED_IMAGE_NUM : maxSize;
        // Access order (third argument true): every get or put moves the entry to the end, so
        // iteration starts at the least recently used entry.
        this.memoryCache = new LinkedHashMap<>(0, 0.75f, true);
    }


    /**
     * Returns the value for {@code key} if it exists in the image cache or can be
     * created by memory caching, or null for a null key.
     * If a value was returned, it is moved to the head of the queue.
     */
    public final synchronized Bitmap get(String urlKey) {
        if (urlKey == null) {
            return null;
        }

        Bitmap mapValue = memoryCache.get(urlKey);
        if (mapValue != null) {
            hitCount++;

            return mapValue;
        }

        missCount++;

        // create() returns null by default, so a miss normally leaves the cache unchanged and
        // returns null.
        mapValue = create(urlKey);
        if (mapValue != null) {
            createCount++;
            size += safeSizeOf(urlKey, mapValue);
            memoryCache.put(urlKey, mapValue);

            trimToSize(maxSize);
        }

        return mapValue;
    }


    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of the queue.
     * Null keys or values are ignored.
     */
    public synchronized void add(final String key, final Bitmap value) {
        if (key == null || value == null) {
            return;
        }

        putCount++;
        // Size grows before the put and shrinks by any replaced value afterwards. With the default
        // sizeOf, replacing a key leaves size unchanged.
        size += safeSizeOf(key, value);

        Bitmap previous = memoryCache.put(key, value);
        if (previous != null) {  // replaced case
            size -= safeSizeOf(key, previous);
        }

        trimToSize(maxSize);
    }

    /**
     * Remove the eldest entries until the total of remaining entries is at or below the requested size.
     *
     * @param maxSize the maximum size of the cache before returning. May be -1 to evict even 0-sized elements.
     */
    private void trimToSize(int maxSize) {
        while (size > maxSize && !memoryCache.isEmpty()) {
            String key;
            Bitmap value;

            // The first entry in access order is the least recently used one.
            Map.Entry<String, Bitmap> toEvict = memoryCache.entrySet().iterator().next();
            if (toEvict == null) {
                break;
            }

            key = toEvict.getKey();
            value = toEvict.getValue();
            memoryCache.remove(key);
            size -= safeSizeOf(key, value);
            evictionCount++;

            entryEvicted(key, value);
        }

        // Trips when sizeOf returns different values for the same entry over time.
        if (size < 0 || (memoryCache.isEmpty() && size != 0)) {
            throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
        }
    }

    public synchronized void remove(String key) {
        if (key == null) {
            return;
        }

        // Direct removal neither calls entryEvicted nor counts an eviction.
        Bitmap previous = memoryCache.remove(key);
        if (previous != null) {
            size -= safeSizeOf(key, previous);
        }
    }

    public void clear() {
        evictAll();
    }

    /**
     * Called for entries that have been evicted to make space or by {@link #evictAll}.
     * The default implementation does nothing.
     *
     * @param key      the key evicted
     * @param oldValue the value evicted
     */
    protected void entryEvicted(String key, Bitmap oldValue) {
    }

    /**
     * Called after a cache miss to compute a value for the corresponding key.
     * Returns the computed value or null if no value can be computed. The
     * default implementation returns null.
     */
    protected Bitmap create(String key) {
        return null;
    }

    private int safeSizeOf(String url, Bitmap value) {
        int result = sizeOf(url, value);

        // A negative size would let the running total drift and break the trim loop's accounting.
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + url + "=" + value);
        }

        return result;
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in
     * user-defined unit.  The default implementation returns 1 which just counts
     * the value number.
     *
     * <p>The default implementation returns 1 so that size is the number of entries and max size is the maximum entry number.
     */
    protected int sizeOf(String key, Bitmap value) {
        return 1;
    }


    /**
     * Clear the cache, calling {@link #entryEvicted} on each removed entry.
     */
    public final synchronized void evictAll() {
        trimToSize(-1); // -1 will evict 0-sized elements
    }

    /**
     * @return Size of cache which means total value of weights
     */
    public final synchronized int size() {
        return size;
    }

    public final synchronized int maxSize() {
        return maxSize;
    }

    public final synchronized int hitCount() {
        return hitCount;
    }

    public final synchronized int missCount() {
        return missCount;
    }

    public final synchronized int createCount() {
        return createCount;
    }

    public final synchronized int putCount() {
        return putCount;
    }

    public final synchronized int evictionCount() {
        return evictionCount;
    }


    public interface ImageCachingListener {
        void onComplete();

        void onFail(String errUrl);
    }

    public void prepare(ArrayList<AdInfo> adInfos, ImageCachingListener listener) {
        // An empty list returns before the listener is stored, so this listener is never called.
        if (adInfos.size() == 0) {
            return;  // do nothing
        }

        this.listener = listener;

        // One request per ad for its CURL image, plus one per framed ad. For example, 3 ads with 1
        // framed gives reqCount 4.
        reqCount = adInfos.size();
        currReceivedImageCount = 0;

        Iterator<AdInfo> adInfoIter = adInfos.iterator();
        while (adInfoIter.hasNext()) {  // count img files to receive
            AdInfo adInfo = adInfoIter.next();
            if (adInfo.hasFrame()) {
                reqCount++;
            }
        }

        adInfoIter = adInfos.iterator();
        while (adInfoIter.hasNext()) {
            AdInfo adInfo = adInfoIter.next();

            // Reads the map directly, so hit and miss counters stay unchanged, though the entry's
            // access order is refreshed.
            if (memoryCache.get(adInfo.getCURL()) == null) {
                // A URL shared by several uncached ads is passed to getBitmap once per occurrence,
                // and each answer counts separately.
                MadClient.getBitmap(adInfo.getCURL(), this);
            } else {  // already cached
                currReceivedImageCount++;
                // If every image is already cached, onComplete fires from inside prepare itself.
                if (currReceivedImageCount >= reqCount && listener != null) {
                    listener.onComplete();
                }
            }

            if (adInfo.hasFrame()) {
                if (memoryCache.get(adInfo.getFURL()) == null) {
                    MadClient.getBitmap(adInfo.getFURL(), this);
                } else {  // already cached
                    currReceivedImageCount++;
                    if (currReceivedImageCount >= reqCount && listener != null) {
                        listener.onComplete();
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, String reqUrl, Bitmap bitmap) {
        // 이미지 다운로드에 성공했으므로 메모리 캐시에 추가한 후 리스너를 통해 변경된 내역 전달
        add(reqUrl, bitmap);

        // This counts even when add ignored a null bitmap, so the batch still completes.
        currReceivedImageCount++;
        if (currReceivedImageCount >= reqCount && listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void onFailure(int statusCode, String reqUrl, Throwable error) {
        if (listener != null) {
            listener.onFail(reqUrl);
        }

        // Failures also count toward completion, so onComplete still follows after one or more
        // onFail calls.
        currReceivedImageCount++;
        if (currReceivedImageCount >= reqCount && listener != null) {
            listener.onComplete();
        }
    }
}
