/*
 * Shows a portrait list of videos fetched as a JSON array from the video URL held in the settings.
 * onCreate starts a background task that shows a loading dialog and downloads the array. On
 * failure it shows a network error dialog; otherwise it binds a videoAdapter, which builds every
 * row up front. Tapping a row opens VideoViewActivity with the URL stored as the row's tag, and
 * openMediaPlayer blocks a second launch until the activity pauses. A separate link opens the
 * video channel page in an external viewer.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.ImageDownloader;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class video extends baseActivity {
	
	private LinearLayout mOpenMoreVideosLink;
	private Intent openMediaPlayer = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mOpenMoreVideosLink = (LinearLayout) findViewById(R.id.llmoreVideosLink);
        mOpenMoreVideosLink.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				openMoreVideos();
			}
        });
        
        // The fetch runs off the UI thread; the list is only filled in onPostExecute once the data
        // has arrived.
        new loadDataAsyncTask().execute(new Void[]{});
    }
    
    /**
     * The first tap sets openMediaPlayer and starts the player. Later taps are ignored until
     * onPause clears the field, so a quick double tap starts only one player.
     */
    private void openVideo(String title, String url) {
        if (openMediaPlayer==null) {
	        openMediaPlayer = new Intent(this, VideoViewActivity.class);
	        openMediaPlayer.putExtra(VideoViewActivity.INTENT_VIDEO_URL, url);
	        startActivity(openMediaPlayer);
        }
    }
    
    private void openMoreVideos(){
    	new Intent(video.this, webbrowser.class);
        GetApplicationLanguage();
        // The channel is opened externally for every language
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/UniversityChannel")));
    }
	
	@Override
	public void onPause()
	{
		// Clearing the guard here lets another video be opened after the user returns from the
		// player.
		openMediaPlayer = null;
		super.onPause();
	}
	
	private class loadDataAsyncTask extends AsyncTask<Void, Void, JSONArray> {
	
		@Override
		protected void onPreExecute() {
			video.this.showDialog(DIALOG_LOADING);
		}
		
		/**
		 * Any exception from the settings lookup or the fetch is logged and swallowed, and null is
		 * returned, which onPostExecute treats as a network error.
		 */
		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray jsonArray = null;
			try {
				jsonArray = NetworkManager.GetJSONFromURL(SettingsManager.GetSettingManager().GetVideoURL());
			}
			catch (Exception e) {
				Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
			}
			return jsonArray;
		}
		
		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			// The loading dialog is removed before either the error dialog or the list is shown,
			// so the two never appear together.
			video.this.removeDialog(DIALOG_LOADING);
			if (jsonArray==null) {
				video.this.showDialog(DIALOG_NETWORK_ERROR);
			} else {
				final ListView videoLV = (ListView)video.this.findViewById(R.id.lvVideo);
				videoLV.setAdapter(new videoAdapter(jsonArray));
				videoLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int arg2,
							long arg3) {
						TextView itemTitle = (TextView)view.findViewById(R.id.tvItemTitle);
						// The row's tag was set from the entry's Source field in setupView, so it
						// is the URL handed to the player.
						openVideo(itemTitle.getText().toString(), (String)view.getTag());
					}
	
				});
			}
		}
	}
    
    /**
     * All rows are inflated once in the constructor and kept in items. getView therefore ignores
     * convertView and returns the prebuilt view for the position, and memory grows with the number
     * of entries.
     */
    private class videoAdapter extends BaseAdapter {
    	/**
    	 * One downloader serves the whole adapter, with the video background drawable registered
    	 * as its default image in the constructor.
    	 */
    	private final ImageDownloader imageDownloader = new ImageDownloader(ImageDownloader.Mode.CORRECT);
        private View[] items;
        
        public videoAdapter(JSONArray items) {
        	imageDownloader.setDefaultImage(R.drawable.ic_video_background);
        	// There is one slot per JSON entry. An entry that throws JSONException is left out, and
        	// the slots are cut to the rows built, the length getCount reports.
        	this.items = new View[items.length()];
        	// n counts the rows built so far and is the next free slot; for example, 5 entries
        	// with the third malformed leave n at 4, with the later rows shifted down over the
        	// gap.
        	int n = 0;
			for (int i=0;i<items.length();i++){
				try {
					final View item = setupView(items.getJSONObject(i));
					this.items[n++] = item;
				} catch (JSONException e) {
					Log.e("Error", e.getMessage());
				}
			}
			this.items = Arrays.copyOf(this.items, n);
        }
        
        /**
         * A missing key among the chosen title, the description, Length, ThumbnailURL or Source
         * makes getString throw JSONException, and the constructor then skips the whole entry.
         */
        private View setupView(JSONObject jsonObj) throws JSONException {
            LayoutInflater mInflater = (LayoutInflater) video.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View result = mInflater.inflate(R.layout.video_item, null);
        	TextView itemTitle = (TextView) result.findViewById(R.id.tvItemTitle);
        	TextView itemSubTitle = (TextView) result.findViewById(R.id.tvItemSubTitle);
        	ImageView itemThumbnail = (ImageView) result.findViewById(R.id.ivItemThumbnail);
        	// EN picks the _E fields and any other language picks the _TC fields, for both the
        	// title and the description.
        	String title = jsonObj.getString((GetApplicationLanguage()==Common.ApplicationLanguage.EN)?"Title_E":"Title_TC");
        	String description = jsonObj.getString((GetApplicationLanguage()==Common.ApplicationLanguage.EN)?"Description_E":"Description_TC");
        	String length = jsonObj.getString("Length");
        	
        	// The thumbnail download is started before Source is read, so it is already under way
        	// if a later getString throws.
        	imageDownloader.download(jsonObj.getString("ThumbnailURL"), itemThumbnail);

        	itemTitle.setText(title);
        	itemSubTitle.setText(length+" - "+description);
    		result.setTag(jsonObj.getString("Source"));
    		// Screen readers get the title, length and description as one phrase, in that order.
    		result.setContentDescription(title + " "+length+" "+description);
        	return result;
        }
        
		@Override
        public int getCount() {
            return items.length;
        }
    
        public Object getItem(int position) {
            return items[position];
        }
    
        public View getView(int position, View convertView, ViewGroup parent) {
            return items[position];
        }
    
        /**
         * The position doubles as the ID, since the rows never change after the adapter is built.
         */
        public long getItemId(int position) {
        	return position;
        }
    	
    }

}
