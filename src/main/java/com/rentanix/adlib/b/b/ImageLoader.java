package com.rentanix.adlib.b.b;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.rentanix.adlib.b.b.e.ImageViewAware;
import com.rentanix.adlib.imageloader.core.assist.FailReason;
import com.rentanix.adlib.imageloader.core.listener.ImageCallback;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Displays an image from a URI in an image view: from memory, from the file cache, or read on the
 * task executor. The callback hears the outcome on the main thread; a view given another URI (or
 * cancelled) before its image arrives is left alone and the callback hears a cancel.
 */
public final class ImageLoader {
    private static ImageLoader instance;
    public ImageLoaderConfig configuration;
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public void init(ImageLoaderConfig config) {
        if (configuration == null) configuration = config;
    }

    public void cancelDisplayTask(ImageView view) {
        synchronized (pending) {
            pending.remove(view);
        }
    }

    public void displayImage(final String uri, final ImageViewAware aware, final ImageCallback callback) {
        final ImageLoaderConfig c = configuration;
        final ImageView view = aware.getView();
        if (c == null || view == null) throw new IllegalStateException("ImageLoader must be initialised with a view");
        if (callback != null) callback.onLoadingStarted();
        final DisplayOptions options = c.defaultDisplayOptions;
        Bitmap cached = options.cacheInMemory ? c.memoryCache.get(uri) : null;
        if (cached != null) {
            cancelDisplayTask(view);
            view.setImageBitmap(cached);
            if (callback != null) callback.onLoadingComplete(uri, cached);
            return;
        }
        synchronized (pending) {
            pending.put(view, uri);
        }
        final File file = options.cacheOnDisk ? c.diskCache.get(uri) : null;
        (file != null ? c.cachedTaskExecutor : c.taskExecutor).execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String failure = null;
                try {
                    byte[] data = file != null ? readFile(file) : c.downloader.read(uri);
                    bitmap = c.decoder.decode(uri, data);
                    if (bitmap == null) {
                        failure = "DECODING_ERROR";
                    } else {
                        if (file == null && options.cacheOnDisk) c.diskCache.save(uri, data);
                        if (options.cacheInMemory) c.memoryCache.put(uri, bitmap);
                    }
                } catch (Exception e) {
                    failure = "IO_ERROR";
                }
                final Bitmap result = bitmap;
                final String reason = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean current;
                        synchronized (pending) {
                            current = uri.equals(pending.get(view));
                            if (current) pending.remove(view);
                        }
                        if (!current) {
                            if (callback != null) callback.onLoadingCancelled(uri);
                        } else if (reason != null) {
                            if (callback != null) callback.onLoadingFailed(uri, new FailReason(reason));
                        } else {
                            view.setImageBitmap(result);
                            if (callback != null) callback.onLoadingComplete(uri, result);
                        }
                    }
                });
            }
        });
    }

    private static byte[] readFile(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        return data;
    }
}
