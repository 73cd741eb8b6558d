package app.activity.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lib.image.bitmap.BitmapUtils;
import lib.log.Logger;

public class ImageLoader {

    // Hard Cache
    private static final int HARD_CACHE_CAPACITY = 10;

    // Soft Cache for bitmaps kicked out of hard cache
    private final static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>(5);

    private int placeholderColor = Color.TRANSPARENT;
    private final boolean asyncSupported;

    /**
     * Loads one bitmap off the UI thread for a single ImageView, held weakly so the view can still
     * be collected.
     */
    static class BitmapTask extends AsyncTask<String, Integer, Bitmap> {

        private final WeakReference<ImageView> imageRef;
        private final ImageLoader loader;
        private boolean running = false;
        private String url;

        public BitmapTask(ImageLoader loader, ImageView iv) {
            this.loader = loader;
            imageRef = new WeakReference<>(iv);
        }

        /**
         * Loads the bitmap in the background
         *
         * @param params the first is the path to load
         * @return the loaded bitmap
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            return loader.loadBitmap(url);
        }

        /**
         * Set the loaded bitmap to display in ui thread
         *
         * @param bm - The loaded bitmap
         */
        @Override
        protected void onPostExecute(Bitmap bm) {
            deliverResult(bm);
        }

        protected void deliverResult(Bitmap bm) {
            // A cancelled task is still cached with a null bitmap, which cacheBitmap ignores, and
            // clears its view if still bound.
            if (isCancelled()) {
                bm = null;
            }

            loader.cacheBitmap(url,bm);

            if (imageRef != null) {
                ImageView iv = imageRef.get();
                BitmapTask t = (iv != null) ? getTask(iv) : null;
                // Set bitmap only if this task is still bound to the view
                if (this == t) {
                    iv.setImageBitmap(bm);
                }
            }

            // Cancelled tasks are released from onCancelled instead, so taskFinished is not called
            // twice.
            if (!isCancelled()) {
                loader.taskFinished(this);
            }
        }

        protected void onCancelled() {
            loader.taskFinished(this);
        }

    }

    private static class LoadRequest {
        WeakReference<ImageView> viewRef;
        String url;
        BitmapTask task;

        public LoadRequest(ImageView iv, String url, BitmapTask task) {
            this.viewRef = new WeakReference<>(iv);
            this.url = url;
            this.task = task;
        }
    }

    /**
     * Placeholder drawable that also records which task, or in the non-AsyncTask path which key,
     * owns the view.
     */
    static class AsyncDrawable extends ColorDrawable {
        private final WeakReference<BitmapTask> taskRef;
        private String key;

        public AsyncDrawable(BitmapTask task, int color) {
            super(color);
            taskRef = new WeakReference<>(task);
        }

        public BitmapTask getTask() {
            return taskRef.get();
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

    }

    private LinkedList<LoadRequest> runningTasks = new LinkedList<>(), pendingTasks = new LinkedList<>();

    /**
     * Returns false when the view was collected, so the caller can try the next pending request.
     */
    private synchronized boolean enqueue(LoadRequest req) {
        if (req.viewRef.get() == null)
            return false;

        // at most 4 tasks run at the same time
        if (runningTasks.size() >= 4)
            pendingTasks.add(req);
        else {
            runningTasks.add(req);
            req.task.running = true;
            req.task.execute(req.url);
        }

        return true;
    }

    private synchronized boolean submitTask(LoadRequest req) {
        ImageView iv = req.viewRef.get();
        // Drops older pending requests for the same view and any whose view is gone, so only the
        // latest request per view waits.
        for (int i = pendingTasks.size() - 1; i >= 0; i--) {
            ImageView iv2 = pendingTasks.get(i).viewRef.get();
            if (iv2 == null || iv2 == iv)
                pendingTasks.remove(i);
        }

        return enqueue(req);
    }

    private synchronized void taskFinished(BitmapTask task) {
        for (int i = runningTasks.size() - 1; i >= 0; i--) {
            LoadRequest req = runningTasks.get(i);
            ImageView iv = req.viewRef.get();
            // Also prunes entries whose view was collected, which frees running slots.
            if (iv == null || req.task == task)
                runningTasks.remove(i);
        }

        while (runningTasks.size() < 4 && pendingTasks.size() > 0) {
            // Stops after the first request that is accepted, so one finished task starts at most
            // one pending task.
            if (enqueue(pendingTasks.removeFirst()))
                break;
        }
    }

    /**
     * Decode a bitmap from a file, sampled down towards the requested width and
     * height.
     *
     * @param filename  The full path of passed in bitmap
     * @param reqWidth  The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The decoded bitmap, or null on failure
     */
    protected Bitmap decodeSampled(String filename, int reqWidth, int reqHeight) {
        // Sampling only applies when both dimensions are positive; otherwise the file decodes at
        // full size.
        final boolean fixedSizeRequest = (reqWidth > 0 && reqHeight > 0);
        Bitmap bm = null;

        try {
            final BitmapFactory.Options options = BitmapUtils.newDecodeOptions(Bitmap.Config.RGB_565, false);
            if (fixedSizeRequest) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, options);

                // Calculate inSampleSize
                options.inSampleSize = 1;
                int width = options.outWidth, height = options.outHeight;
                // Doubles the sample size while the image is more than twice the request, e.g.
                // 4000 px wide with 500 requested gives 4, so 1000 px.
                while (width > 2 * reqWidth * options.inSampleSize || height > 2 * reqHeight * options.inSampleSize) {
                    options.inSampleSize *= 2;
                }

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
            }

            bm = BitmapFactory.decodeFile(filename, options);

            // Set the decoded bitmap to default displaying density
            bm.setDensity(0);
            return bm;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }

        BitmapUtils.recycleBitmap(bm);
        BitmapUtils.recycleBitmap(null);
        BitmapUtils.clearCache();

        return null;
    }

    public ImageLoader() {
        // If AsyncTask cannot be loaded, loading goes through LoadQueue instead.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ex) {
            asyncSupported = false;
            Logger.log(getClass(), "cannot find android.os.AsyncTask");
            return;
        }

        asyncSupported = true;
        Logger.log(getClass(), "use android.os.AsyncTask");
    }

    public void setPlaceholderColor(int color) {
        placeholderColor = color;
    }

    /**
     * This can be overridden to load another kind of bitmap
     *
     * @param url The string to load object
     * @return The requested bitmap
     */
    public Bitmap loadBitmap(String url) {

        return null;
    }

    public void display(String url, ImageView iv) {
        // Each display request pushes back the 10 second cache clear.
        scheduleClear();
        Bitmap bm = getCached(url);
        if (bm == null) {
            loadImage(url, iv);
        } else {
            // Called even on a cache hit so a stale task bound to this view is cancelled and does
            // not overwrite the cached image.
            shouldLoad(url, iv);
            iv.setImageBitmap(bm);
        }
    }

    public void showDrawable(ImageView iv, Drawable d) {
        scheduleClear();
        // An empty url never matches a task url, so any running task for the view is cancelled.
        shouldLoad("", iv);
        iv.setImageDrawable(d);
    }

    public synchronized void cancelAll() {
        for (int i = runningTasks.size() - 1; i >= 0; i--) {
            runningTasks.get(i).task.cancel(true);
        }
        runningTasks.clear();
        pendingTasks.clear();
        clearCache();
    }

    /**
     * Start loading data into an onscreen ImageView
     * @param location The path of the image to load
     * @param iv The ImageView to show the decoded bitmap
     */
    private void loadImage(String location, ImageView iv) {
        // Set to NULL if parameter is null
        if (location == null) {
            iv.setImageDrawable(null);
        } else {
            if (asyncSupported) {
                if (shouldLoad(location, iv)) {
                    BitmapTask task = new BitmapTask(this,iv);
                    // The placeholder is bound before submitting so that getTask finds this task
                    // when the result is delivered.
                    iv.setImageDrawable(new AsyncDrawable(task, placeholderColor));
                    submitTask(new LoadRequest(iv, location, task));
                }
            } else {
                if (shouldLoad(location, iv)) {
                    AsyncDrawable ad = new AsyncDrawable(null, placeholderColor);
                    ad.setKey(location);
                    iv.setImageDrawable(ad);

                    LoadQueue.getInstance().load(this, location, iv);
                }
            }
        }
    }

    private boolean shouldLoad(String url, ImageView iv) {
        boolean b = true;
        if (asyncSupported) {
            // Get the original task
            final BitmapTask task = getTask(iv);

            // Cancel the running task unless it already loads the same url
            if (task != null) {
                final String url2 = task.url;
                // Same url, no need to reload it into the ImageView
                if (url2 != null && url2.equals(url)) {
                    // Same url already loading into this view: keep that task and start nothing
                    // new.
                    b = false;
                } else {
                    if (task.running)
                        task.cancel(true);
                }
            }
        } else {
            if (iv != null) {
                Drawable d = iv.getDrawable();
                if (d instanceof AsyncDrawable) {
                    String key = ((AsyncDrawable) d).getKey();
                    if (key != null && key.equals(url)) {
                        b = false;
                    } else {
                        LoadQueue.getInstance().cancel(iv);
                    }
                }
            }
        }

        return b;
    }

    /**
     * Return the bitmap task currently associated with the ImageView, or null
     */
    private static BitmapTask getTask(ImageView iv) {
        BitmapTask task = null;
        if (iv != null) {
            Drawable d = iv.getDrawable();
            if (d instanceof AsyncDrawable) {
                task = ((AsyncDrawable) d).getTask();
            }
        }

        return task;
    }

    @SuppressWarnings("serial")
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f,
            true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > HARD_CACHE_CAPACITY) {
                // Put the dropped bitmap to soft cache
                softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            } else
                return false;
        }

    };

    private void cacheBitmap(String url, Bitmap bm) {
        if (bm != null) {
            // The hard cache is not thread safe, so every access locks on it.
            synchronized (memoryCache) {
                memoryCache.put(url, bm);
            }
        }

    }

    private Bitmap getCached(String url) {
        // First try the hard reference cache
        synchronized (memoryCache) {
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }
        // Then try the soft reference cache
        SoftReference<Bitmap> bitmapReference = (url != null) ? softCache.get(url) : null;
        if (bitmapReference != null) {
            Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                softCache.remove(url);
            }
        }
        return null;
    }

    public void clearCache() {
        memoryCache.clear();
        softCache.clear();
    }

    /**
     * Clears the caches 10 seconds after the last display request
     */
    private final Handler handler = new Handler();
    private final Runnable clearRunnable = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    private void scheduleClear() {
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, 10000L); // 10 seconds
    }

    public final void addToCache(String key, Bitmap bitmap) {
        cacheBitmap(key, bitmap);
    }

}
