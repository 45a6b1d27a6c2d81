/*
 * Unit checks for ImageCache. With a capacity of two, reading an entry keeps it from being
 * evicted. prepare reports the URL that failed to onFail and then calls onComplete once, after
 * every image and frame of the ads has answered. A second prepare whose URLs are all cached
 * completes before it returns.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageCacheTest extends AdTestSupport {
    private static final String HOST = "https://ad-dist.ads.example:8187";

    @Test
    public void evictsTheLeastRecentlyUsedImage() {
        // Trace with capacity 2: after adding a and b and reading a, b is the least recently used,
        // so adding c evicts b and the eviction count becomes 1.
        ImageCache cache = new ImageCache(2);
        cache.add("a", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        cache.add("b", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        cache.get("a");
        cache.add("c", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertEquals(1, cache.evictionCount());
    }

    @Test
    public void prepareCompletesOnceWhenEveryImageAndFrameHasAnswered() throws Exception {
        ImageCache cache = new ImageCache();
        // The listener can be called from library threads, so the calls go into a
        // CopyOnWriteArrayList that the test thread reads.
        List<String> calls = new CopyOnWriteArrayList<>();
        ArrayList<AdInfo> ads = new ArrayList<>();
        // Three URLs answer in all: the first ad's image and frame, and the second ad's image,
        // which is the one expected to fail; the second ad's frame is null.
        ads.add(new AdInfo("t", HOST + "/img/banner_n.png", HOST + "/frame_test.png", "framed", 5, true));
        ads.add(new AdInfo("t", HOST + "/img/missing.png", null, "missing", 5, false));
        ImageCache.ImageCachingListener listener = new ImageCache.ImageCachingListener() {
            public void onComplete() { calls.add("complete"); }
            public void onFail(String errUrl) { calls.add("fail " + errUrl); }
        };

        cache.prepare(ads, listener);
        await("three answers", () -> calls.contains("complete"));
        // Waiting for library threads before comparing ensures that no late call could still
        // follow "complete".
        awaitLibraryThreads();
        assertEquals("[fail " + HOST + "/img/missing.png, complete]", calls.toString());
        assertNotNull(cache.get(HOST + "/frame_test.png"));

        calls.clear();
        ads.remove(1);
        // With the failing ad removed and both remaining URLs already cached, the listener is
        // called before prepare returns, so there is no await.
        cache.prepare(ads, listener);
        assertEquals("[complete]", calls.toString());
    }
}
