/*
 * Lists recent posts from one account, fetched as JSON from a URL built from the tweet-list
 * template in SettingsManager and the account name. A background task returns either the exception
 * or the results array. On the UI thread the adapter turns each entry into a prebuilt row tagged
 * with its id_str, skipping entries that fail. Tapping a row fills the single-post URL template
 * with the account and that id and opens it through ACTION_VIEW.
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
import android.widget.ListView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.DateTimeManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODayTweet extends baseActivity {

	/**
	 * Holds prebuilt row views; getView ignores convertView and returns the stored one.
	 */
	private class tweetAdapter extends BaseAdapter
	{
		private View[] items;
		// Rows built so far; an entry that throws leaves no slot behind.
		private int count;
		
		public tweetAdapter(JSONArray data)
		{
			// Sized for every entry; slots from count upward stay null and are never reached,
			// because getCount reports count.
			this.items = new View[data.length()];
			
			for (int i = 0; i < data.length(); i++)
			{
				try
				{
					// Writing at count rather than i packs good rows together: with entries ok,
					// bad, ok the rows land in slots 0 and 1 and count ends at 2.
					this.items[count] = setView(data.getJSONObject(i));
					count++;
				}
				catch (Exception ex)
				{
					// Ignore the wrong data
				}
			}
		}
		
		private View setView(JSONObject obj) throws JSONException
		{
			// Reuses the newsitem layout with the thumbnail hidden: text becomes the title and
			// created_at the subtitle.
			View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.newsitem, null);
			TextView tvItemTitle = (TextView) v.findViewById(R.id.tvItemTitle);
			TextView tvItemSubTitle = (TextView) v.findViewById(R.id.tvItemSubTitle);
			ImageView ivItemThumbnail = (ImageView) v.findViewById(R.id.ivItemThumbnail);
			
			String title = obj.getString("text");
			// created_at is parsed with the pattern below and reformatted through DateTimeManager.
			String subTitle = DateTimeManager.ConvertDateToString(DateTimeManager.ConvertStringToCalendar(
				obj.getString("created_at"), 
				"EEE, dd MMM yyyy HH:mm:ss Z"));
			
			tvItemTitle.setText(title);
			tvItemSubTitle.setText(subTitle);
			ivItemThumbnail.setVisibility(View.GONE);
			
			// This id is what the tap handler inserts into the post URL.
			v.setTag(obj.get("id_str"));
			
			return v;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int index) {
			return items[index];
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup arg2) {
			return items[index];
		}
		
	}
	
	private class loadDataAsyncTask extends AsyncTask<Void, Void, Object[]>
	{
		@Override
		protected void onPreExecute()
		{
			// Loading dialog
			showDialog(DIALOG_LOADING);
		}
		
		@Override
		protected Object[] doInBackground(Void... params)
		{
			Object[] result = new Object[] { null, null };
			
			try
			{
				SettingsManager settingsManager = SettingsManager.GetSettingManager();
				// The list URL template is filled with the account name through String.format.
				JSONObject jsonResult = NetworkManager.GetJSONObjectFromURL(String.format(settingsManager.GetTweetListURL(), TWITTER_ACCOUNT));
				// A response without a results array throws here and ends in the error dialog.
				JSONArray data = jsonResult.getJSONArray("results");
				
				result[1] = data;
			}
			catch (Exception ex)
			{
				result[0] = ex;
				Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Object[] result)
		{
			removeDialog(DIALOG_LOADING);
			
			if (result[0] != null)
			{
				// Error dialog
				showDialog(DIALOG_STORAGE_ERROR);
			}
			else
			{
				JSONArray results = (JSONArray) result[1];
				
				lvTweetList.setAdapter(new tweetAdapter(results));
				
				lvTweetList.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
						
						SettingsManager sm = SettingsManager.GetSettingManager();
						// The template receives the account first and then the row's id.
						String url = String.format(sm.GetTweetURL(), TWITTER_ACCOUNT, v.getTag().toString());

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					
				});
			}
		}
	}

	/**
	 * Account name inserted into both URL templates.
	 */
	private final String TWITTER_ACCOUNT = "example_feed";
	
	private ListView lvTweetList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.oday_tweet);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		lvTweetList = (ListView) findViewById(R.id.lvODayTweetList);
		
		loadDataAsyncTask task = new loadDataAsyncTask();
		task.execute();
	} 

}
