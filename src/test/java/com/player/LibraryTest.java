/*
 * Exercises the image library and its helpers: ImageLoader requests from video frames, files, URLs
 * and cache keys into Views, ImageViews and DrawableCallback targets, plus the memory and disk
 * caches, charset detection and the infinite pager. URL loads go to a local HttpServer whose
 * handler waits on the gate latch, so a test can queue several targets on one load in flight
 * before opening it. holders reads the loader's map of loads in flight by reflection, so a test
 * can see when they finish. Cb records each callback as a letter, so the order and count of calls
 * compare as a string.
 */
package com.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtetec.InfiniteViewPager;
import com.galtetec.SlideAdapter;
import com.galtetec.SlideItem;
import com.pelmera.image.DiskCache;
import com.pelmera.image.DrawableCallback;
import com.pelmera.image.ImageCache;
import com.pelmera.image.MemoryCache;
import com.pelmera.util.EncodingDetector;
import com.pelmera.util.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LibraryTest extends AppTest {
    /**
     * Started by serve and stopped in stop.
     */
    HttpServer server;
    /**
     * Handlers wait on this until it is counted down or 10 s pass, which keeps URL loads in
     * flight.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts requests that reach the server, to show that shared loads fetch once.
     */
    final AtomicInteger hits = new AtomicInteger();

    /**
     * A View, so it can be a target; it records P, S or F per callback. The list is copy-on-write
     * and last is volatile because the test thread reads what other threads may write.
     */
    class Cb extends View implements DrawableCallback {
        final List<String> got = new CopyOnWriteArrayList<>();
        Cb() { super(app); }
        volatile BitmapDrawable last;
        public void onPreload(BitmapDrawable d) { got.add("P"); }
        public void onSuccess(BitmapDrawable d) { last = d; got.add("S"); }
        public void onFail(BitmapDrawable d) { got.add("F"); }
    }

    static Bitmap bmp(int w, int h) {
        // Filled red; only the dimensions are checked.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 has no effect on lossless PNG.
        bmp(w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    File pngFile(String name, int w, int h) throws Exception {
        File f = new File(root, name);
        Files.write(f.toPath(), png(w, h));
        return f;
    }

    /** An image URL on a local server that answers once the gate opens. */
    String serve(byte[] body) throws Exception {
        // Port 0 picks a free port, which is read back for the URL; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.incrementAndGet();
            // An interrupt ends the wait early, and the response is still sent.
            try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // The length is known, so the client reads exactly the body.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
    }

    @After
    public void stop() {
        // Opens the gate first so blocked handlers can finish; stop(0) does not wait for exchanges
        // in progress.
        gate.countDown();
        if (server != null) server.stop(0);
    }

    Map<?, ?> holders() throws Exception {
        // The loader instance is static; its holdersByKey map is expected to empty once every load
        // has been handed out.
        return (Map<?, ?>) get(ImageLoader.class, get(ImageLoader.class, null, "instance"), "holdersByKey");
    }

    // Video frame, URL and image file reach a View background, a callback and an ImageView
    @Test
    public void loadsImagesFramesAndUrls() throws Exception {
        File v = video("v.mp4", 2000);
        // Width, height and a frame at 1,000,000 µs (1 s) are registered for the path; the
        // background ends up 64 px wide.
        ShadowMediaMetadataRetriever.addMetadata(v.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(v.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(v.getPath(), 1000000, bmp(64, 48));
        View view = new View(app);
        ImageLoader.with(app).load(v).into(view);
        until(() -> view.getBackground() != null);
        assertEquals(64, view.getBackground().getIntrinsicWidth());

        String url = serve(png(20, 10));
        // gone is removed before the gate opens, and removeListener reports that it was
        // registered.
        Cb cb = new Cb(), gone = new Cb();
        ImageLoader.with(app).load(url).into(cb);
        ImageLoader.with(app).load(url).into(gone);
        assertTrue(ImageLoader.removeListener(gone));
        gate.countDown();
        Map<?, ?> hs = holders();
        until(hs::isEmpty);
        // cb sees one preload, then one success, in that order.
        assertEquals("[P, S]", cb.got + "");
        assertEquals(20, cb.last.getIntrinsicWidth());
        assertFalse(gone.got.contains("S"));

        BitmapDrawable d = new BitmapDrawable(app.getResources(), bmp(5, 5));
        // Stored under the key "k" and read back as the same instance.
        ImageLoader.putInCache(app, "k", d);
        assertSame(d, ImageLoader.getCachedDrawable(app, "k"));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(a);
        ImageView iv = new ImageView(a);
        // -2 is WRAP_CONTENT, so after layout the ImageView takes the 40 px width of the image.
        frame.addView(iv, new FrameLayout.LayoutParams(-2, -2));
        a.setContentView(frame);
        File img = pngFile("a.png", 40, 30);
        ImageLoader.with(app).load(img).into(iv);
        until(() -> iv.getDrawable() != null);
        // A file is cached under its absolute path.
        assertEquals(30, ImageLoader.getCachedDrawable(app, img.getAbsolutePath()).getIntrinsicHeight());
        assertEquals(40, iv.getWidth());
    }

    // Memory first; what memory evicts goes to disk and is served from there
    @Test
    public void cacheSpillsEvictionsToDisk() throws Exception {
        ImageCache cache = new ImageCache(app);
        BitmapDrawable d = new BitmapDrawable(app.getResources(), bmp(12, 8));
        cache.put("_sdcard_a.png", d);
        assertSame(d, cache.get(app, "_sdcard_a.png"));
        ((LruCache<?, ?>) get(MemoryCache.class, MemoryCache.getInstance(), "cache")).trimToSize(0);
        until(() -> cache.get(app, "_sdcard_a.png") != null);
        BitmapDrawable back = cache.get(app, "_sdcard_a.png");
        // The result is a new drawable read back from disk, not the evicted object, with the same
        // 12 px width.
        assertNotSame(d, back);
        assertEquals(12, back.getIntrinsicWidth());
    }

    // A non-UTF-8 charset is detected in a file and in bytes
    @Test
    public void detectsCharsets() throws Exception {
        String fa = "سلام دنیا، این یک متن آزمایشی برای تشخیص نویسه است و باید به اندازه کافی طولانی باشد. ";
        File f = new File(root, "a.srt");
        // getBytes("UTF-16LE") writes no byte order mark; the text is doubled so the detector has
        // enough bytes.
        Files.write(f.toPath(), (fa + fa).getBytes("UTF-16LE"));
        assertEquals("UTF-16LE", EncodingDetector.detectFileEncoding(f));
        String ar = "مرحبا بالعالم، هذا نص تجريبي لاكتشاف الترميز ويجب أن يكون طويلا بما فيه الكفاية لكي يعمل. ";
        // Tripled for the same reason.
        assertEquals("windows-1256", EncodingDetector.detectBytesEncoding((ar + ar + ar).getBytes("windows-1256")));
    }

    // Rule: a missing file reads as UTF-8
    @Test
    public void missingFileFallsBackToUtf8() {
        // The file does not exist, and detection reports UTF-8 instead of failing.
        assertEquals("UTF-8", EncodingDetector.detectFileEncoding(new File(root, "none.srt")));
    }

    // Rule: one load per key, shared by its waiting targets; a target sent elsewhere, or to a cached image, leaves it
    @Test
    public void sharesOneLoadPerKey() throws Exception {
        String url = serve(png(20, 10));
        Cb a = new Cb(), b = new Cb(), c = new Cb(), d = new Cb();
        // All four targets wait on the one URL load while the gate holds it.
        for (Cb t : new Cb[]{a, b, c, d}) ImageLoader.with(app).load(url).into(t);
        // c is sent on to a file and d, below, to a cached key; both then leave the URL load.
        ImageLoader.with(app).load(pngFile("b.png", 8, 6)).into(c);
        BitmapDrawable cached = new BitmapDrawable(app.getResources(), bmp(3, 3));
        ImageLoader.putInCache(app, "k", cached);
        ImageLoader.with(app).load("k").into(d);
        // c and d succeed while the URL load is still held.
        until(() -> c.got.contains("S") && d.got.contains("S"));
        gate.countDown();
        Map<?, ?> hs = holders();
        until(() -> hs.isEmpty() && a.got.contains("S") && b.got.contains("S"));
        // One server hit serves both a and b, which get the same drawable; c and d each got their
        // own image and one success only.
        assertEquals(1, hits.get());
        assertEquals(20, a.last.getIntrinsicWidth());
        assertSame(a.last, b.last);
        assertEquals(8, c.last.getIntrinsicWidth());
        assertEquals(1, Collections.frequency(c.got, "S"));
        assertSame(cached, d.last);
        assertEquals(1, Collections.frequency(d.got, "S"));
    }

    // Rule: a request that comes while a load is being handed out still gets the image
    @Test
    public void requestDuringHandOutGetsImage() throws Exception {
        String url = serve(png(20, 10));
        gate.countDown();
        CountDownLatch handing = new CountDownLatch(1), done = new CountDownLatch(1);
        Cb a = new Cb() {
            // Blocks inside the hand-out until the test lets it go, so b's request arrives during
            // the hand-out.
            public void onSuccess(BitmapDrawable d) {
                handing.countDown();
                try { done.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                super.onSuccess(d);
            }
        }, b = new Cb();
        // Both requests skip the memory cache.
        ImageLoader.with(app).load(url).noMemoryCache().into(a);
        assertTrue(handing.await(10, TimeUnit.SECONDS));
        Thread other = new Thread(() -> ImageLoader.with(app).load(url).noMemoryCache().into(b));
        other.start();
        while (other.isAlive() && other.getState() != Thread.State.BLOCKED) Thread.sleep(10);
        done.countDown();
        until(() -> b.got.contains("S"));
        assertEquals(20, b.last.getIntrinsicWidth());
    }

    // Rule: a missing file or an unsupported source fails its target; a null target is ignored
    @Test
    public void failsBadRequests() throws Exception {
        Cb missing = new Cb(), odd = new Cb();
        ImageLoader.with(app).load(new File(root, "none.png")).into(missing);
        ImageLoader.ImageRequest r = ImageLoader.with(app);
        set(ImageLoader.ImageRequest.class, r, "source", new Object());
        r.into(odd);
        // A null target is accepted without an exception.
        ImageLoader.with(app).load(pngFile("c.png", 4, 4)).into(null);
        until(() -> missing.got.contains("F") && odd.got.contains("F"));
        assertEquals("[F]", missing.got + "");
        assertEquals("[F]", odd.got + "");
        // Failed requests leave nothing in the map of loads in flight.
        assertTrue(holders().isEmpty());
    }

    // Rule: at maxSize the disk cache deletes its oldest files until it is under trimSize
    @Test
    public void diskCacheTrimsOldestFirst() throws Exception {
        DiskCache dc = new DiskCache(app);
        Map<?, File> index = (Map<?, File>) get(DiskCache.class, dc, "index");
        BitmapDrawable d = new BitmapDrawable(app.getResources(), bmp(10, 10));
        // Written twice; the second write replaces the file in the index, and s, the stored file's
        // size, is measured after it lands.
        dc.put("k_1", d);
        until(() -> dc.contains("k_1"));
        File first = index.get("k_1");
        dc.put("k_1", d);
        until(() -> index.get("k_1") != first);
        long s = index.get("k_1").length();
        assertTrue(s > 0);
        set(DiskCache.class, dc, "maxSize", 3 * s);
        set(DiskCache.class, dc, "trimSize", s + 1);
        // Trace: k_2 brings the total to 2s and k_3 to 3s, the maximum. Trimming drops k_1, then
        // k_2, to get under s + 1, leaving s, and k_4 raises it to 2s.
        for (String k : new String[]{"k_2", "k_3", "k_4"}) {
            dc.put(k, d);
            until(() -> dc.contains(k));
        }
        assertEquals("[k_3, k_4]", index.keySet() + "");
        // Only two files remain on disk.
        assertEquals(2, ((File) get(DiskCache.class, dc, "cacheDir")).list().length);
        // currentSize is static, so it is read with a null target; setUpHost resets it to 0.
        assertEquals(2 * s, get(DiskCache.class, null, "currentSize"));
    }

    // The pager shows the first slide's view
    @Test
    public void pagerShowsFirstSlide() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View first = new View(a), second = new View(a);
        ArrayList<SlideItem> items = new ArrayList<>();
        // Each anonymous item returns its fixed view from createView.
        for (View v : new View[]{first, second}) items.add(new SlideItem() {
            public View createView() { return v; }
        });
        InfiniteViewPager pager = new InfiniteViewPager(a);
        a.setContentView(pager);
        pager.setAdapter(new SlideAdapter(items));
        // Runs pending main-looper work so the pager can add and lay out its first page.
        shadowOf(Looper.getMainLooper()).idle();
        // The first slide's view is added directly to the pager.
        assertSame(pager, first.getParent());
        assertTrue(first.getWidth() > 0);
    }
}
