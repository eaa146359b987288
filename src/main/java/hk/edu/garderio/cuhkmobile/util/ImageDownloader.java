package hk.edu.garderio.cuhkmobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads list thumbnails off the UI thread. The default image shows until the download ends, and a
 * finished download is shown only if its view still wants that url, since rows can be reused for
 * another item meanwhile.
 */
public class ImageDownloader {
    
    /**
     * CORRECT: each view shows the image of the url it was last given.
     */
    public enum Mode { CORRECT }
    
    private final Mode mode;
    private int defaultImage = 0;
    /**
     * The url each view last asked for. Weak keys, so a dropped row is not kept alive.
     */
    private final Map<ImageView, String> wantedURLs = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    
    public ImageDownloader(Mode mode)
    {
        this.mode = mode;
    }
    
    public void setDefaultImage(int resId)
    {
        defaultImage = resId;
    }
    
    public void download(String url, ImageView imageView)
    {
        wantedURLs.put(imageView, url);
        if (defaultImage != 0)
            imageView.setImageResource(defaultImage);
        // The thread pool, so that thumbnails do not hold up the screens' own tasks on the serial
        // executor.
        new BitmapDownloaderTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;
        
        public BitmapDownloaderTask(String url, ImageView imageView)
        {
            this.url = url;
            this.imageView = imageView;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            byte[] content = NetworkManager.GetImageContentFromURL(url);
            if (content == null || content.length == 0)
                return null;
            return BitmapFactory.decodeByteArray(content, 0, content.length);
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // a failed download keeps the default image
            if (bitmap != null && mode == Mode.CORRECT && url.equals(wantedURLs.get(imageView)))
                imageView.setImageBitmap(bitmap);
        }
    }
}
