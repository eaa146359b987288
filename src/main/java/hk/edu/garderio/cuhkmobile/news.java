/*
 * Shows university news in two tabs, press releases and feature stories, loaded off the main
 * thread when the activity starts. When online, loadDataAsyncTask first syncs the database from
 * two JSON update feeds. It then reads press items from RSS and stories from the database, and
 * binds each list through newsAdapter. Drawing a row writes its ID into pressIDs or storyIDs;
 * bindPress and bindFeature resize those arrays, and openDetail passes them to detailreader. The
 * search box rebinds the press list from a database keyword search.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import hk.edu.garderio.cuhkmobile.objects.FeatureStory;
import hk.edu.garderio.cuhkmobile.objects.Press;
import hk.edu.garderio.cuhkmobile.util.Common.ApplicationLanguage;
import hk.edu.garderio.cuhkmobile.util.DBManager;
import hk.edu.garderio.cuhkmobile.util.DateTimeManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class news extends baseActivity {
	/**
	 * densityDpi, read in onCreate. setupView uses it to size story thumbnails.
	 */
	private int screenDensity;
	/**
	 * Read once in onCreate and never refreshed. While it is false, the database sync is skipped,
	 * and openDetail and openLink return without doing anything.
	 */
	private boolean hasConnection;
	private EditText searchPress;

	/**
	 * Slot i holds the ID of row i in the bound list. setupView writes a slot only when that row
	 * is drawn, so slots of rows not yet drawn hold 0. bindFeature and bindPress replace the
	 * arrays whenever a list is rebound.
	 */
	private int[] storyIDs;
	private int[] pressIDs;

	/**
	 * Serves both tabs. Whether an element is a Press or a FeatureStory decides the row's content
	 * and what a tap does.
	 */
	private class newsAdapter extends BaseAdapter {
		private Object[] data;

		public newsAdapter(Object[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call builds a fresh row through setupView; convertView is not reused.
			return setupView(data[position], position);
		}

		private View setupView(Object currentItem, int position) {
			LayoutInflater inflater = (LayoutInflater) news.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View itemView = inflater.inflate(R.layout.newsitem, null);
			TextView tvTitle = (TextView) itemView.findViewById(R.id.tvItemTitle);
			TextView tvSubTitle = (TextView) itemView.findViewById(R.id.tvItemSubTitle);
			ImageView ivThumbnail = (ImageView) itemView.findViewById(R.id.ivItemThumbnail);

			Bitmap bmpThumbnail;
			String strTitle, strSubTitle, strAccessibilityLabel;

			boolean bIsPress = (currentItem instanceof Press);

			if (bIsPress) {
				pressIDs[position] = ((Press) currentItem).GetNewsID();
				strTitle = ((Press) currentItem).GetTitle().trim();
				strSubTitle = ((Press) currentItem).GetDisplayPubDate().trim();
				// The spoken date is placed before the title in the row's content description,
				// which is set below.
				strAccessibilityLabel = DateTimeManager.GetAccessibilityStringForDate(((Press) currentItem).GetPubDate(), GetApplicationLanguage()) + " ";

				// A missing or empty image falls back to the newspaper icon.
				if (((Press) currentItem).GetImage() == null || ((Press) currentItem).GetImage().length == 0) {
					bmpThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_news_newspaper);
				} else {
					bmpThumbnail = BitmapFactory.decodeByteArray(((Press) currentItem).GetImage(), 0, ((Press) currentItem).GetImage().length);
				}
			} else {// is storyFeature
				storyIDs[position] = ((FeatureStory) currentItem).GetStoryID();
				strTitle = ((FeatureStory) currentItem).GetTitle();
				strSubTitle = "";
				strAccessibilityLabel = "";
				// Feature stories have no subtitle, so that line is hidden.
				tvSubTitle.setVisibility(View.GONE);

				LayoutParams lp = ivThumbnail.getLayoutParams();
				// Sizes are in pixels: 75x75 at high density and 100x100 at extra-high. Medium and
				// low densities use wrap-content, and any other density keeps the size from the
				// layout.
				if (screenDensity == DisplayMetrics.DENSITY_MEDIUM
						|| screenDensity == DisplayMetrics.DENSITY_LOW) {
					lp.height = LayoutParams.WRAP_CONTENT;
					lp.width = LayoutParams.WRAP_CONTENT;
				} else if (screenDensity == DisplayMetrics.DENSITY_HIGH) {
					lp.height = 75;
					lp.width = 75;
				} else if (screenDensity == DisplayMetrics.DENSITY_XHIGH) {
					lp.height = 100;
					lp.width = 100;
				}
				ivThumbnail.setLayoutParams(lp);
				ivThumbnail.setScaleType(ScaleType.FIT_XY);

				// There is no icon fallback here, unlike press rows; updateStory stores a
				// placeholder image when a story's download returns null.
				bmpThumbnail = BitmapFactory.decodeByteArray(((FeatureStory) currentItem).GetImage(), 0, ((FeatureStory) currentItem).GetImage().length);
			}

			tvTitle.setText(strTitle);
			tvSubTitle.setText(strSubTitle);
			itemView.setContentDescription(strAccessibilityLabel + strTitle + " " + (getString(R.string.ClicktoViewDetail)));
			ivThumbnail.setImageBitmap(bmpThumbnail);

			if (bIsPress) {
				// A press row carries its link as the tag and opens it through openLink rather
				// than detailreader.
				itemView.setTag(((Press) currentItem).GetLink());
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openLink((String) v.getTag());
					}
				});
			} else {
				// bIsPress is false in this branch, so the first element is always 0. openDetail
				// therefore uses the feature URL and storyIDs.
				itemView.setTag(new int[] { bIsPress ? 1 : 0, position });
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int[] para = (int[]) v.getTag();
						openDetail(para[0] == 1, para[1]);
					}
				});
			}

			return itemView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newstab);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TabHost tabhost = (TabHost) findViewById(R.id.tabHost);
		// setup() must run before tabs are added when the TabHost is found by id rather than
		// provided by a TabActivity.
		tabhost.setup();

		View tabPress = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		((TextView) tabPress.findViewById(R.id.tabsText)).setText(R.string.news_press);
		((TextView) tabPress.findViewById(R.id.tabsText)).setContentDescription(getResources().getString(R.string.news_press) + " " + getResources().getString(R.string.Button));

		View tabStory = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		((TextView) tabStory.findViewById(R.id.tabsText)).setText(R.string.news_features);
		((TextView) tabStory.findViewById(R.id.tabsText)).setContentDescription(getResources().getString(R.string.news_features) + " " + getResources().getString(R.string.Button));

		TabSpec spec = tabhost.newTabSpec("Press");
		spec.setContent(R.id.pressContent);
		spec.setIndicator(tabPress);

		TabSpec spec2 = tabhost.newTabSpec("Story");
		spec2.setContent(R.id.storyContent);
		spec2.setIndicator(tabStory);

		tabhost.addTab(spec);
		tabhost.addTab(spec2);

		screenDensity = getDisplayMetrics().densityDpi;
		hasConnection = NetworkManager.hasNetworkConnection();
		SettingsManager setting = SettingsManager.GetSettingManager();

		// The network warning is shown once and the setting is then cleared, so later visits skip
		// it while the setting stays false.
		if (!hasConnection && setting.GetDisplayNetworkError()) {
			showDialog(DIALOG_NETWORK_ERROR);
			setting.SetDisplayNetworkError(false);
		}

		searchPress = (EditText) findViewById(R.id.etSearch);
		searchPress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only a key event (event not null) starts a search. Returning false lets the
				// editor's default handling run as well.
				if (event != null) {
					searchPress(v);
				}
				return false;
			}
		});

		// Keeps the keyboard hidden when the screen opens, even though the search box is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		(new loadDataAsyncTask()).execute();
	}

	/**
	 * Any exception during sync or load becomes a null result, which onPostExecute reports with
	 * the network-error dialog. The loading dialog is removed in either case.
	 */
	private class loadDataAsyncTask extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
		}

		@Override
		protected Object[] doInBackground(Void... unused) {
			try {
				// Offline, the database sync is skipped, but press items are still requested from
				// the RSS feeds below.
				if (hasConnection) {
					updatePress();
					updateStory();
				}

				DBManager dbManager = DBManager.GetDBManager();

				// Press items come straight from RSS, not from the database that updatePress
				// fills; only stories are read from the database.
				Press[] pressList = getPressFromRSS(GetApplicationLanguage());
				FeatureStory[] featureList = dbManager.GetAllStoriesByLang(GetApplicationLanguage());
				dbManager.close();

				return new Object[] { pressList, featureList };
			} catch (Exception ex) {
				Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object[] result) {
			if (result == null) {
				showDialog(DIALOG_NETWORK_ERROR);
			} else {
				Press[] pressList = (Press[]) result[0];
				bindPress(pressList);

				FeatureStory[] featureList = (FeatureStory[]) result[1];
				bindFeature(featureList);
			}

			removeDialog(DIALOG_LOADING);
		}
	}

	private void updatePress() throws JSONException {
		DBManager dbManager = DBManager.GetDBManager();

		// The cutoff is one calendar month before now, passed in the database date format. For
		// example, a run on the 15th gives the 15th of the previous month.
		Calendar previousMonth = Calendar.getInstance();
		previousMonth.add(Calendar.MONTH, -1);
		dbManager.DeleteOutdatedPress(DateTimeManager.ConvertDateToStringInDBFormat(previousMonth));

		JSONArray pressUpdateArray = NetworkManager.GetJSONFromURL(SettingsManager.GetSettingManager().GetNewsUpdateURL());
		for (int i = 0; i < pressUpdateArray.length(); i++) {
			JSONObject pressUpdate = pressUpdateArray.getJSONObject(i);

			String imageURL = pressUpdate.getString("ImageURL");
			byte[] imageContent = null;

			// An empty ImageURL stores the press with a null image, and setupView then shows the
			// newspaper icon.
			if (imageURL.length() > 0) {
				imageContent = NetworkManager.GetImageContentFromURL(imageURL);
			}

			// check if the press exists, if it exists, update it
			if (!dbManager.isPressExist(pressUpdate.getInt("NewsID"))) {
				dbManager.InsertPress(pressUpdate.getInt("NewsID"), pressUpdate.getString("Title_E").trim(), pressUpdate.getString("Title_TC").trim(), pressUpdate.getString("Title_SC").trim(), pressUpdate.getString("PubDate"), imageContent);
			} else {
				dbManager.UpdatePress(pressUpdate.getInt("NewsID"), pressUpdate.getString("Title_E").trim(), pressUpdate.getString("Title_TC").trim(), pressUpdate.getString("Title_SC").trim(), pressUpdate.getString("PubDate"), imageContent);
			}
		}
	}

	/**
	 * Reconciles the stored stories for the current language with the feature feed. A story that
	 * is already stored keeps its title, image and order even if the feed has changed them.
	 */
	private void updateStory() throws JSONException {
		DBManager dbManager = DBManager.GetDBManager();

		// no stored stories may come back as null
		FeatureStory[] storyList = dbManager.GetAllStoriesByLang(GetApplicationLanguage());
		if (storyList == null) {
			storyList = new FeatureStory[] {};
		}

		JSONArray storyUpdateArray = NetworkManager.GetJSONFromURL(SettingsManager.GetSettingManager().GetFeatureUpdateURL());
		for (int i = 0, j = storyUpdateArray.length(); i < j; i++) {
			JSONObject storyObject = storyUpdateArray.getJSONObject(i);
			int storyID = storyObject.getInt("StoryID");

			// check if it is a new one
			boolean isNew = true;
			// Searches the stored list in order for each feed item. A match clears its delete flag
			// so it survives the cleanup pass below.
			for (int idx = 0; idx < storyList.length; idx++) {
				if (storyList[idx].GetStoryID() == storyID) {
					isNew = false;
					storyList[idx].SetNeedDelete(false);
					break;
				}
			}

			if (isNew) {
				byte[] imageContent = NetworkManager.GetImageContentFromURL(storyObject.getString("ImageURL"));

				// A failed download stores the newspaper icon encoded as PNG instead, so every
				// stored story has image bytes for setupView to decode.
				if (imageContent == null) {
					Bitmap bmpPlaceHolder = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_news_newspaper)).getBitmap();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bmpPlaceHolder.compress(Bitmap.CompressFormat.PNG, 100, bos);
					imageContent = bos.toByteArray();
				}

				dbManager.InsertStory(storyID, storyObject.getString("Title_E").trim(), storyObject.getString("Title_TC").trim(), storyObject.getString("Title_SC").trim(), imageContent, storyObject.getString("OriginalURL"), storyObject.getInt("Order"));
			}
		}

		// stories still in the feed were marked above; remove the rest
		for (FeatureStory obj : storyList) {
			if (obj.GetNeedDelete()) {
				dbManager.DeleteStoryByID(obj.GetStoryID());
			}
		}
	}

	/**
	 * Called by both the initial load and searchPress. A null list binds as empty, and pressIDs is
	 * resized to match before the new adapter draws any rows.
	 */
	private void bindPress(Press[] pressList) {
		if (pressList == null) {
			pressList = new Press[] {};
		}

		pressIDs = new int[pressList.length];

		newsAdapter pressAdapter = new newsAdapter(pressList);
		ListView lvPress = (ListView) findViewById(R.id.lvPress);
		lvPress.setAdapter(pressAdapter);
	}

	/**
	 * Works like bindPress for stories: a null list binds as empty, and storyIDs is resized to the
	 * new list.
	 */
	private void bindFeature(FeatureStory[] storyList) {
		if (storyList == null) {
			storyList = new FeatureStory[] {};
		}

		storyIDs = new int[storyList.length];

		newsAdapter featureAdapter = new newsAdapter(storyList);
		ListView lvStory = (ListView) findViewById(R.id.lvStory);
		lvStory.setAdapter(featureAdapter);
	}

	/**
	 * detailreader receives the whole ID array and the tapped index. Slots of rows not yet drawn
	 * are still 0.
	 */
	private void openDetail(boolean isPress, int idx) {
		if (!hasConnection) {
			return;
		}
		
		String baseURL = isPress ? SettingsManager.GetSettingManager().GetMobileNewsURL() : SettingsManager.GetSettingManager().GetMobileFeatureURL();
		
		Intent i = new Intent(news.this, detailreader.class);
		i.putExtra("baseURL", baseURL);
		i.putExtra("IDs", isPress ? pressIDs : storyIDs);
		i.putExtra("index", idx);
		startActivity(i);
	}

	/**
	 * Opens the press link in an outside app through ACTION_VIEW. It does nothing if there was no
	 * connection when the activity started.
	 */
	private void openLink(String url) {
		if(!hasConnection) {
			return;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	
	/**
	 * Hides the keyboard and searches stored press items in the current language for the typed
	 * text. It then rebinds the press list, and an empty result shows a toast.
	 */
	private void searchPress(TextView v) {
		String strSearch = v.getText().toString();
		hideKeyboard(v.getWindowToken());
		
		DBManager dbManager = DBManager.GetDBManager();
		Press[] pressList = dbManager.SearchPressByLangKeywords(GetApplicationLanguage(), strSearch);
		dbManager.close();

		bindPress(pressList);
		if(pressList == null || pressList.length == 0) {
			Toast.makeText(news.this, R.string.search_noresult, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The English feed is always fetched, for IDs, dates and thumbnails. Titles and links come
	 * from the feed for the current language. Items are paired by position, so both feeds must
	 * list the same items in the same order; items past the end of the shorter feed are left out.
	 */
	private Press[] getPressFromRSS(ApplicationLanguage appLanguage) throws Exception {
		String strPressCU_RSS_URL_En = "https://press.example/en/press_rss3";
		String strPressCU_RSS_URL_Tc = "https://press.example/tc/press_rss3";
		Press[] pressRSS = null;
		String strPressCU_RSS_URL = "";

		if (appLanguage == ApplicationLanguage.EN) {
			strPressCU_RSS_URL = strPressCU_RSS_URL_En;
		} else if (appLanguage == ApplicationLanguage.TC) {
			strPressCU_RSS_URL = strPressCU_RSS_URL_Tc;
		}

		// Both feeds are fetched even for English, where both strings come from the same URL.
		String strEng = NetworkManager.GetContentOfURL(strPressCU_RSS_URL_En);
		String strCHT = NetworkManager.GetContentOfURL(strPressCU_RSS_URL);
		
		InputSource engISource = new InputSource(new StringReader(strEng));
		InputSource chtISource = new InputSource(new StringReader(strCHT));
		
		XPathFactory xpathFactory = XPathFactory.newInstance();
	    XPath xpathEng = xpathFactory.newXPath();
	    XPath xpathCht = xpathFactory.newXPath();
		
		try {
	        // Evaluating "/" against an InputSource parses the text into a DOM Document, which the
	        // later queries run against.
	        Document engDoc = (Document)xpathEng.evaluate("/", engISource, XPathConstants.NODE);
	        Document chtDoc = (Document)xpathCht.evaluate("/", chtISource, XPathConstants.NODE);
	        
	        NodeList engNodeList = (NodeList) xpathEng.evaluate("//item", engDoc, XPathConstants.NODESET);
	        NodeList chtNodeList = (NodeList) xpathCht.evaluate("//item", chtDoc, XPathConstants.NODESET);
	        
	        int iCount = Math.min(engNodeList.getLength(), chtNodeList.getLength());
	        pressRSS = new Press[iCount];
	        
	        for (int i = 0; i < iCount; i++) {
	        	Element iEng = (Element)engNodeList.item(i);
	        	Element iCht = (Element)chtNodeList.item(i);
	        	
	        	// The ID is the text after "id:" in the English guid, parsed to an int below. A
	        	// guid without "id:" throws and ends the loop.
	        	String strID = xpathEng.evaluate("./guid", iEng).split("id:")[1];
	        	// The title keeps the text between the first and second "UTC" in the localized
	        	// title; for "aUTCb" it is "b".
	        	String strTitle = xpathCht.evaluate("./title", iCht).split("UTC")[1];
	        	String strLink = xpathCht.evaluate("./link", iCht);
	        	String strPubDate = xpathEng.evaluate("./pubDate", iEng);
	        	// name() matches the prefixed element without setting up an XPath namespace
	        	// context.
	        	String strThumbnailURL = xpathEng.evaluate("./*[name()='media:thumbnail']/@url",iEng);
	        	byte[] thumbnailContent = null;
	        	
	        	if(strThumbnailURL.length() > 0) {
	        		thumbnailContent = NetworkManager.GetImageContentFromURL(strThumbnailURL);
	        		// Thumbnails are rescaled to 420x280 before they go into Press. A failed
	        		// resize leaves null, which shows the icon.
	        		thumbnailContent = ResizeImageAndroid(thumbnailContent, 420, 280);
	        	}
	        	 
	        	// The pattern reads only the leading weekday, day, month and year and ignores the
	        	// time after them. If parsing fails, the raw string is kept.
	        	SimpleDateFormat source = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
	        	SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				try {
					strPubDate = dest.format(source.parse(strPubDate));
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        	
	        	pressRSS[i] = new Press(Integer.parseInt(strID), strTitle, strPubDate, thumbnailContent, strLink);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		return pressRSS;
	}
	
	/**
	 * Scales to the exact size given without keeping the aspect ratio or filtering, then encodes
	 * as JPEG at quality 100. A failed download or bytes that are no image give null, which
	 * shows the newspaper icon.
	 */
	private static byte[] ResizeImageAndroid(byte[] data, int width, int height){

	    Bitmap OriginalPhoto = data == null ? null : BitmapFactory.decodeByteArray(data, 0,data.length);
	    if (OriginalPhoto == null)
	    	return null;
	    Bitmap resizedBitmap = Bitmap.createScaledBitmap(OriginalPhoto, width, height, false);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
	    return baos.toByteArray();
	}
}
