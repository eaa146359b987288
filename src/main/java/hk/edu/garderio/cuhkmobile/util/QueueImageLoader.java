package hk.edu.garderio.cuhkmobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads gallery images one after another on a background thread. Images are kept in a memory
 * cache and in files under the app's cache folder, and each is set with setImageBitmap on the UI
 * thread, only if its view still wants that url. View tags are left to the callers.
 */
public class QueueImageLoader {
    
    private final File cacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * The url each view last asked for. Weak keys, so a dropped view is not kept alive.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread takes the queued loads in order, and ends when the queue has stayed empty a while.
     */
    private final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    public QueueImageLoader(Context context)
    {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
        // an eighth of the heap, counted in bytes
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        queue.allowCoreThreadTimeOut(true);
    }
    
    public void DisplayImage(String url, ImageView imageView)
    {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            queue.execute(new PhotoLoader(url, imageView));
    }
    
    /**
     * Empties the memory cache and deletes the cached files.
     */
    public void clearCache()
    {
        memoryCache.evictAll();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
    }
    
    private boolean isWanted(String url, ImageView imageView)
    {
        return url.equals(imageViews.get(imageView));
    }
    
    /**
     * The cached file if there is one, else the download, which is then written to the file.
     */
    private Bitmap getBitmap(String url)
    {
        File file = new File(cacheDir, Common.MD5(url));
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null)
                return bitmap;
        }
        
        byte[] content = NetworkManager.GetImageContentFromURL(url);
        if (content == null || content.length == 0)
            return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        if (bitmap != null) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(content);
                fos.close();
            } catch (Exception e) {
                Log.e("QueueImageLoader", "Cannot cache " + url + ": " + e.getMessage());
            }
        }
        return bitmap;
    }
    
    private class PhotoLoader implements Runnable {
        private final String url;
        private final ImageView imageView;
        
        PhotoLoader(String url, ImageView imageView)
        {
            this.url = url;
            this.imageView = imageView;
        }
        
        @Override
        public void run()
        {
            // a view that moved on to another url needs this one no more
            if (!isWanted(url, imageView))
                return;
            
            Bitmap cached = memoryCache.get(url);
            final Bitmap bitmap = cached != null ? cached : getBitmap(url);
            if (bitmap == null)
                return;
            memoryCache.put(url, bitmap);
            
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isWanted(url, imageView))
                        imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
