/*
 * Shows the gallery's full-size images one per screen, starting at the "index" extra and using the
 * "gallery" list that gallerydetails sends. Each item is a CUHKImageView that fills the screen. It
 * gets the screen rectangle through init and handles its own gestures in onTouch, to which the
 * adapter forwards every touch. When the configuration changes, the layout is rebuilt with the
 * same adapter and list, and the image that was on screen is selected again.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import hk.edu.garderio.cuhkmobile.objects.GalleryInfo;
import hk.edu.garderio.cuhkmobile.ui.CUHKGallery;
import hk.edu.garderio.cuhkmobile.ui.CUHKImageView;
import hk.edu.garderio.cuhkmobile.util.QueueImageLoader;

import java.util.ArrayList;

public class galleryzoom extends baseActivity {

    int index;
    ArrayList<GalleryInfo> galleryInfos;
    QueueImageLoader imageLoader;
    CUHKGallery gallery;
    ImageAdapter adapter;
    /**
     * Screen bounds in pixels, handed to each new CUHKImageView through init and recomputed after
     * a configuration change.
     */
    RectF screenDst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("Zoom", "On Create~~~~~~");
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle bun = getIntent().getExtras();
        setContentView(R.layout.gallery_img);

        index = bun.getInt("index");
        // The list arrives as parcelables from gallerydetails.openImage.
        galleryInfos = bun.getParcelableArrayList("gallery");
        imageLoader = new QueueImageLoader(getApplicationContext());

        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenDst = new RectF(0, 0, disp.getWidth(), disp.getHeight());

        gallery = (CUHKGallery) findViewById(R.id.galleryimg);
        adapter = new ImageAdapter();
        gallery.setAdapter(adapter);
        // Starts on the image the user tapped.
        gallery.setSelection(index);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The image on screen stays selected in the new layout
        index = gallery.getSelectedItemPosition();

        // Set the content view
        setContentView(R.layout.gallery_img);
        gallery = (CUHKGallery) findViewById(R.id.galleryimg);
        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation swaps the display's width and height, so the rectangle is rebuilt before any
        // new views are created.
        screenDst = new RectF(0, 0, disp.getWidth(), disp.getHeight());
        // The existing adapter is reused, so the image list is not read from the intent again.
        gallery.setAdapter(adapter);
        gallery.setSelection(index);


    }

    public void onDestroy() {
        gallery.setAdapter(null);
        super.onDestroy();
    }

    public void onBackPressed() {
        // Images cached by the loader are dropped before the activity finishes.
        clearCache();
        super.onBackPressed();
    }

    private void clearCache() {
        imageLoader.clearCache();
    }


    private class ImageAdapter extends BaseAdapter implements View.OnTouchListener {

        public ImageAdapter() {
        }


        public int getCount() {
            // One page per item in the passed list.
            return galleryInfos.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The full-size Link is used here, not the thumbnail.
            String str = galleryInfos.get(position).getLink();

            CUHKImageView cuhkImageView = null;
            if (convertView == null) {
                try {
                    cuhkImageView = new CUHKImageView(galleryzoom.this);
                    cuhkImageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                    // MATRIX scaling leaves placement and zoom to the image matrix that
                    // CUHKImageView manages.
                    cuhkImageView.setScaleType(ImageView.ScaleType.MATRIX);
                    cuhkImageView.init(screenDst);
                    cuhkImageView.setOnTouchListener(this);
                    imageLoader.DisplayImage(str, cuhkImageView);
                    // The tag records which link the view shows, for the recycle check below.
                    cuhkImageView.setTag(str);
                } catch (Exception ex) {
                    cuhkImageView = null;
                }
            } else {
                cuhkImageView = (CUHKImageView) convertView;
            }

            // A recycled view may still show another image
            if ((cuhkImageView.getTag().toString()).compareToIgnoreCase(str) != 0) {
                imageLoader.DisplayImage(str, cuhkImageView);
                cuhkImageView.setTag(str);
            }
            return cuhkImageView;
        }


        public boolean onTouch(View v, MotionEvent event) {
            CUHKImageView civ = (CUHKImageView) v;
            civ.onTouch(v, event);
            // Returning true marks every touch as handled, so the view's own onTouchEvent does not
            // run.
            return true;
        }

    }
}
