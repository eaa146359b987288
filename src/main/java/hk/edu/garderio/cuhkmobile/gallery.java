/*
 * Loads a list of galleries as JSON in the background and shows each one as a row with a title and
 * a downloaded thumbnail. The URL template from the settings is filled with the language code
 * before the fetch. onPostExecute builds every row through galleryAdapter and wires the click
 * handler. A tap reads the gallery id stored on the row's title view and opens gallerydetails with
 * that id and the title.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class gallery extends baseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        new loadDataAsyncTask().execute();
	}
	
    private void openGallery(int id, String title) {
		Intent i;
			i = new Intent(gallery.this, gallerydetails.class);
			i.putExtra("id", id);
			i.putExtra("title", title);
			startActivity(i);			
	}
	
    private class loadDataAsyncTask extends AsyncTask<Void, Void, JSONArray> {
    	@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
		}
    	
    	@Override
		protected JSONArray doInBackground(Void... cur) {    		
    		SettingsManager settingsManager = SettingsManager.GetSettingManager();    		    		
    	    String json_url = settingsManager.GetGalleryURL();
    	    
    		//Create request to server and get response     	
    	    String lang = GetApplicationLanguage() == Common.ApplicationLanguage.EN ? "E" : "TC";    	    
    	    // The template's first slot gets E for English and TC for any other language.
    	    json_url = String.format(json_url, lang);
    	    
    		return NetworkManager.GetJSONFromURL(json_url);
    	}
    	
    	@Override
		protected void onPostExecute(JSONArray galleries) {
			ListView galleryListView = (ListView)findViewById(R.id.lvGallery);        
	        galleryAdapter ga = new galleryAdapter(galleries);
	        galleryListView.setAdapter(ga);
	        
	        galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    TextView itemTitle = (TextView) v.findViewById(R.id.tvItemTitle);
					// The tag is the GalleryID string set in setupView; Integer.parseInt throws if
					// it is not a whole number.
					String tag = (String) itemTitle.getTag();					
					
					openGallery(Integer.parseInt(tag), itemTitle.getText().toString());
				}
			});
	        
	        // The loading dialog shown in onPreExecute is removed only after the adapter and
	        // listener are in place.
	        removeDialog(DIALOG_LOADING);
    	}
    }
    
	private class galleryAdapter extends BaseAdapter {
		private View[] items;
		/**
		 * One downloader serves every row in this adapter.
		 */
		private final ImageDownloader imageDownloader = new ImageDownloader(ImageDownloader.Mode.CORRECT);
		
		public galleryAdapter(JSONArray param){
			// The default image is set before any row starts a download.
			imageDownloader.setDefaultImage(R.drawable.ic_video_background);
			
			items = new View[param.length()];			
			
			// An item that throws JSONException is left out; the later items still get rows, and
			// items is cut to the rows built.
			int n = 0;
			for (int i = 0; i < param.length(); i++)
				try {
					items[n] = setupView(param.getJSONObject(i));
					n++;
				} catch (JSONException e) {
					Log.e("Error", e.getMessage());
				}
			items = Arrays.copyOf(items, n);
		}		

		private View setupView(JSONObject param) throws JSONException {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         View itemView = inflater.inflate(R.layout.gallery_item, null);
	         
	         TextView tvItemTitle = (TextView)itemView.findViewById(R.id.tvItemTitle);
	         ImageView ivItemThumbnail = (ImageView)itemView.findViewById(R.id.ivItemThumbnail);
	         
	         String galleryName = param.getString("GalleryName");
	         // The downloader is given the row's ImageView to fill from the Link value.
	         imageDownloader.download(param.getString("Link"), ivItemThumbnail);
	         
	         // the gallery id is kept as tag for the click handler
	         tvItemTitle.setTag(param.getString("GalleryID"));	         
	         tvItemTitle.setText(galleryName);	         
	         
			return itemView;
		}

		@Override
		public int getCount() {
			return items.length;		
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is built once in the constructor, so convertView is not reused, and
			// position indexes only the rows that were built.
			return items[position];
		}	    
    }
}
