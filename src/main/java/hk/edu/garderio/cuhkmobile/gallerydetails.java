/*
 * Shows a horizontal strip of thumbnails for one photo gallery, chosen by the "id" extra, with its
 * title, an "n / total" counter and the caption of the focused image. onCreate sizes the strip for
 * the screen density and starts loadDataAsyncTask, which fetches a JSON array off the UI thread.
 * Its onPostExecute parses the array into galleryInfos, sets count, attaches ImageAdapter and
 * wires the listeners. The adapter, the selection listener and openImage all read the same count
 * and galleryInfos, so none of them works before onPostExecute has run. Tapping a thumbnail hands
 * the whole list and its position to galleryzoom.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.objects.GalleryInfo;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.QueueImageLoader;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class gallerydetails extends baseActivity {

    /**
     * Gallery id read from the intent extras and sent as the ID query parameter of the download.
     */
    int id = 0;
    /**
     * Number of parsed gallery items; ImageAdapter.getCount returns it, so the gallery stays empty
     * until onPostExecute sets it.
     */
    int count;
    Gallery gallery;
    ImageAdapter adapter;
    ArrayList<GalleryInfo> galleryInfos;
    QueueImageLoader imageLoader;
    /**
     * Thumbnail height in pixels, chosen per density in onCreate and used by getView to size every
     * item.
     */
    int GALLERY_HEIGHT;

    /**
     * Alpha given to thumbnails that are not selected, so the focused one stands out.
     */
    static final float OPACITY = 0.5f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bun = getIntent().getExtras();
        setContentView(R.layout.gallery_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Bundle.getInt returns 0 when the "id" key is absent.
        id = bun.getInt("id");

        //Current screen size and dpi
        DisplayMetrics met = getDisplayMetrics();

        String title = this.getIntent().getExtras().getString("title");
        TextView tv = (TextView) findViewById(R.id.tvGalleryTitle);
        tv.setText(title);

        // To support the case different than 160, 240, 320 dpi
        LinearLayout ll = (LinearLayout) findViewById(R.id.film_bg);
        // Known densities get fixed heights for the thumbnails and the film-strip background, and
        // the background is taller by 80, 120 or 160 pixels.
        if (met.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            GALLERY_HEIGHT = 140;
            ll.getLayoutParams().height = 220;
        } else if (met.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            GALLERY_HEIGHT = 230;
            ll.getLayoutParams().height = 350;
        } else if (met.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            GALLERY_HEIGHT = 300;
            ll.getLayoutParams().height = 460;
        } else {
            //Scale the Gallery in proportion to the screen density
            GALLERY_HEIGHT = (met.densityDpi * 230 / DisplayMetrics.DENSITY_DEFAULT);
            // With DENSITY_DEFAULT at 160, a 480 dpi screen gets a thumbnail height of 480 * 230 /
            // 160 = 690 and a background height of 480 * 350 / 160 = 1050; integer division drops
            // any fraction.
            ll.getLayoutParams().height = (met.densityDpi * 350 / DisplayMetrics.DENSITY_DEFAULT);
        }

        imageLoader = new QueueImageLoader(getApplicationContext());

        loadDataAsyncTask lt = new loadDataAsyncTask();
        // gallery and adapter stay null until the task's onPostExecute runs on the UI thread.
        lt.execute();
    }


    public void onDestroy() {
        // gallery is still null when the load task has not finished
        if (gallery != null)
            gallery.setAdapter(null);
        super.onDestroy();
    }

    public void onBackPressed() {
        clearCache();
        super.onBackPressed();
    }

    private void clearCache() {
        imageLoader.clearCache();
        adapter.notifyDataSetChanged();
    }

    //When focusing the image
    //index: 0 ~ count, the imageview just be focused on
    //count: number of images
    private void focusImage(int index, int count, View v) {
        TextView tv = (TextView) findViewById(R.id.tvImgIndex);
        // Positions are zero-based, so the first of 12 images reads "1 / 12".
        tv.setText(String.format("%d / %d", index + 1, count));
        tv = (TextView) findViewById(R.id.tvCaption);

        // The tag holds the item's description, set by ImageAdapter.getView.
        tv.setText(v.getTag().toString());
    }

    private void openImage(int index) {
        Intent newScr = new Intent(this, galleryzoom.class);
        newScr.putExtra("index", index);
        // The list is copied into a new ArrayList and sent as parcelables, and galleryzoom reads
        // it back under the "index" and "gallery" keys.
        newScr.putParcelableArrayListExtra("gallery", new ArrayList<GalleryInfo>(galleryInfos));
        this.startActivity(newScr);
    }


    private class loadDataAsyncTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_LOADING);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                // The configured gallery URL is a format string whose placeholder takes the
                // language code: "E" for English and "TC" for any other language.
                String strUrl = String.format(SettingsManager.GetSettingManager().GetGalleryURL(), (
                        GetApplicationLanguage() == Common.ApplicationLanguage.EN ?
                                "E" : "TC"));
                // The gallery id is appended as an extra query parameter.
                return NetworkManager.GetJSONFromURL(strUrl + "&ID=" + id);
            } catch (Exception ex) {
                // Any failure while building the URL or downloading yields null, which
                // onPostExecute turns into an empty gallery.
                Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
                return null;
            }

        }

        @Override
        protected void onPostExecute(JSONArray result) {

            // A failed download leaves an empty gallery
            count = result == null ? 0 : result.length();
            galleryInfos = new ArrayList<GalleryInfo>();
            for (int i = 0; i < count; ++i) {
                try {
                    JSONObject j = result.getJSONObject(i);
                    // Every item needs Description, Link, LinkThumbnail, isLandscape, Width and
                    // Height. An item missing a field throws and is left out.
                    galleryInfos.add(new GalleryInfo(j.getString("Description"),
                            j.getString("Link"), j.getString("LinkThumbnail"), j.getInt("isLandscape"), j.getInt("Width"), j.getInt("Height")));
                } catch (Exception excp) {
                    // The bad item is logged and the loop goes on with the next index.
                    Log.e("Gallery", "Error when Parsing downloaded JSON!" + excp.getMessage());
                }
            }
            // count is reset to the number of items that parsed, so the adapter never asks for an
            // index past the list; 10 downloaded items with 2 bad ones give a count of 8.
            count = galleryInfos.size();

            // The views are wired only here, once the data exists, because the adapter and both
            // listeners read count and galleryInfos.
            gallery = (Gallery) findViewById(R.id.gallerydetails);
            adapter = new ImageAdapter();
            gallery.setAdapter(adapter);
            gallery.setUnselectedAlpha(OPACITY);

            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                //Keep the text showing which image is the current one
                //as well as on the gallery
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    focusImage(position, count, v);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                //Open an individual image in the new Activity
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // position indexes galleryInfos, so the zoom screen opens on the same image.
                    openImage(position);
                }
            });


            // removeDialog discards the progress dialog so showDialog(DIALOG_LOADING) builds a new one next
            // time.
            removeDialog(DIALOG_LOADING);
        }
    }

    /**
     * Serves one ImageView per item, sized from the item's own width and height at GALLERY_HEIGHT.
     */
    private class ImageAdapter extends BaseAdapter {

        public ImageAdapter() {
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = null;
            // A recycled view is reused as it is, and its tag, size and image are all overwritten
            // below.
            if (convertView == null) {
                iv = new ImageView(gallerydetails.this);

            } else {
                iv = (ImageView) convertView;
            }

            GalleryInfo gi = galleryInfos.get(position);
            iv.setTag(gi.getDescription());

            // Keep the image's aspect ratio at the gallery height
            int scaledWidth = gi.getWidth() * GALLERY_HEIGHT / gi.getHeight();
            // An 800 x 600 image at a height of 230 gets 800 * 230 / 600 = 306 pixels of width;
            // getHeight must be nonzero.
            iv.setLayoutParams(new Gallery.LayoutParams(scaledWidth, GALLERY_HEIGHT));

            // The loader gets the thumbnail link, not the full-size Link, along with the view.
            imageLoader.DisplayImage(gi.getLinkThumbnail(), iv);
            iv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            return iv;
        }
    }
}
