/*
 * Loads images into ImageViews off the main thread, from https addresses or local file paths,
 * downsampled toward a requested size. bind checks a memory cache keyed by source and size, then
 * joins any load already running for that key, and otherwise queues a decode whose result is
 * posted back to the main thread, cached and shown on every view still waiting for it. pending is
 * a plain HashMap changed in bind, close and the posted callbacks, so bind and close must run on
 * the main thread.
 */
package org.melsavel.melsavel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Artwork {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Three fixed threads with a queue of 64 tasks; when the queue is full, execute throws, and
     * bind then drops the pending entry so a later bind can try again.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64));
    /**
     * Capacity 12 << 20 = 12 MiB, counted in bitmap allocation bytes rather than entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Views waiting for each key, held weakly so a queued load does not keep a discarded view
     * alive.
     */
    private final HashMap<String, ArrayList<WeakReference<ImageView>>> pending = new HashMap<>();

    void bind(ImageView view, String source, int size) {
        String key = source + ':' + size;
        // Same key and an image already shown means nothing to do; a view whose earlier load
        // failed has the key but no drawable, so it retries.
        if (key.equals(view.getTag()) && view.getDrawable() != null) return;
        view.setTag(key);
        // Cleared before any early return so a recycled view never shows its previous image.
        view.setImageDrawable(null);
        if (source == null || source.isEmpty()) return;
        Bitmap hit = cache.get(key);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        ArrayList<WeakReference<ImageView>> waiting = pending.get(key);
        if (waiting != null) {
            waiting.add(new WeakReference<>(view));
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(new WeakReference<>(view));
        pending.put(key, waiting);
        try {
            executor.execute(() -> {
                Bitmap image = decode(source, size);
                ui.post(() -> {
                    // Removing the entry lets the next bind for this key start a new load; if
                    // close has cleared the map, targets is null and the result is dropped
                    // uncached.
                    ArrayList<WeakReference<ImageView>> targets = pending.remove(key);
                    if (image == null || targets == null) return;
                    cache.put(key, image);
                    for (WeakReference<ImageView> reference : targets) {
                        ImageView target = reference.get();
                        // The tag check skips views that were rebound to another key while this
                        // load ran.
                        if (target != null && key.equals(target.getTag())) target.setImageBitmap(image);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            pending.remove(key);
        }
    }

    void close() {
        executor.shutdownNow();
        pending.clear();
        cache.evictAll();
    }

    private static Bitmap decode(String source, int size) {
        try {
            // https bytes are fetched once, at most 4 MiB, and reused by both decode passes; any
            // other source is read as a file path.
            byte[] remote = source.startsWith("https://") ? request(source, 4 << 20) : null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap(source, remote, options);
            int largest = Math.max(options.outWidth, options.outHeight);
            if (largest <= 0) return null;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (largest / options.inSampleSize >= size * 2) options.inSampleSize *= 2;
            return bitmap(source, remote, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Bitmap bitmap(String source, byte[] remote, BitmapFactory.Options options) {
        return remote == null ? BitmapFactory.decodeFile(source, options)
                : BitmapFactory.decodeByteArray(remote, 0, remote.length, options);
    }

    static byte[] request(String source, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(4_500);
        connection.setRequestProperty("User-Agent", "MelsaVel/1.0.29 (Android)");
        try {
            // getURL reflects any followed redirect, so a final address that is no longer https is
            // rejected along with every non-200 status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !"https".equals(connection.getURL().getProtocol())) {
                throw new IOException("Unexpected response");
            }
            try (InputStream input = connection.getInputStream()) {
                return readLimited(input, limit);
            }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16_384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Comparing the read against the remaining room avoids adding to the count; a body of
            // exactly limit bytes is accepted, one byte more throws.
            if (read > limit - output.size()) throw new IOException("Response too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
