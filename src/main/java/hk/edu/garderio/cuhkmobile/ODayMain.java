/*
 * Shows the open day home screen, fixed to portrait: a poster image and three tabs for a map, a
 * programme list and an info page. On creation a background task puts a loading dialog up. It
 * copies the bundled "oday" assets into an "oday" folder under external storage if needed and,
 * when the network was up at creation, refreshes four files. Once that finishes it shows the
 * poster from that folder. The task stores the folder in oDayPath, and the map and info tabs build
 * local file URLs from it.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.LanguageManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.io.File;

public class ODayMain extends baseActivity {
	private ImageView ivODayMain;
	private String oDayPath;
	/**
	 * Connectivity sampled once in onCreate; it decides whether the task fetches updates, while
	 * the map tab checks again on each tap.
	 */
	private boolean hasConnection;
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oday_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hasConnection = NetworkManager.hasNetworkConnection();
        
        ivODayMain = (ImageView) findViewById(R.id.ivOdayMain);

        // Add Listener to the tabs
        View tabMap = findViewById(R.id.tabMap);
        tabMap.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // route to local file if no connection
                if ( NetworkManager.hasNetworkConnection() ) {
                    // With a connection the tile map activity opens; otherwise webbrowser shows
                    // map.html from the local oday folder.
                    Intent odayMapIntent = new Intent(ODayMain.this, ODayMap.class);
                    startActivity(odayMapIntent);
                }
                else {
                    Intent backIntent = new Intent(ODayMain.this, webbrowser.class);
                    String title = LanguageManager.getLanguageManager().getLocalizedString(R.string.ODay_Map);
                    backIntent.putExtra("title", title);
                    backIntent.putExtra("url", String.format("file://%s/map.html", oDayPath));
                    startActivity(backIntent);
                }
            }

        });
         
        View tabProgramme = findViewById(R.id.tabProgramme);
        tabProgramme.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            
                    Intent backIntent = new Intent(ODayMain.this, ODayProgramme.class);
                    String title = LanguageManager.getLanguageManager().getLocalizedString(R.string.ODay_Programme);
                    backIntent.putExtra("title", title);
					// ODayProgramme is started on the Faculty nodes under ODay, with needInitial
					// set to true.
					backIntent.putExtra("xPath", "/ODay/Faculty");
					backIntent.putExtra("needInitial", true);
					startActivity(backIntent);

            }

        });
        
        View tabInfo = findViewById(R.id.tabInfo);
        tabInfo.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // route to local file
            	Intent backIntent = new Intent(ODayMain.this, webbrowser.class);
            	String title = LanguageManager.getLanguageManager().getLocalizedString(R.string.ODay_Info);
            	backIntent.putExtra("title", title);
            	backIntent.putExtra("url", String.format("file://%s/info_%s.html", oDayPath, (GetApplicationLanguage() == Common.ApplicationLanguage.EN) ? "en" : "tc"));
            	startActivity(backIntent);           
            }

        });
        
        // populate objects
        new loadDataAsyncTask().execute();
        
    }
    
    /**
     * Prepares the local folder on a worker thread behind the loading dialog, then shows the
     * poster on the UI thread.
     */
    private class loadDataAsyncTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
		}
		
		@Override
		protected Object doInBackground(Void... arg0) {
			
			try {
			    // copy file from assets to local storage
			    File path = Common.GetExternalStorageRootFolder();
                File defaultODayFolder = new File(path, "oday");
                // Saved to the field so onPostExecute and the tab handlers can find the folder.
                oDayPath = defaultODayFolder.getAbsolutePath();
                // The timestamps are set once every file is copied, so a copy that failed is retried.
                if ( !defaultODayFolder.exists() || SettingsManager.GetSettingManager().GetStaticContentTimestamp("info_tc.html") == 0 ) {
                    defaultODayFolder.mkdirs();

                    // Every file listed under the oday asset folder is copied under the same name
                    // into the local folder.
                    String[] assets = getAssets().list("oday");
                    for (String filename : assets) {
                        Common.CopyAsset("oday/" + filename, new File(oDayPath, filename));
                    }
                    
                    // info_tc.html is set last, so the check above sees a non-zero value only once
                    // all four timestamps are written.
                    SettingsManager.GetSettingManager().SetStaticContentTimestamp("oday-poster.png", 1539917777L);
                    SettingsManager.GetSettingManager().SetStaticContentTimestamp("oday-map.png", 1539917777L);
                    SettingsManager.GetSettingManager().SetStaticContentTimestamp("info_en.html", 1539917777L);
                    SettingsManager.GetSettingManager().SetStaticContentTimestamp("info_tc.html", 1539917777L);
                    
                }
			    
			    // fetch remote files
			    if ( hasConnection ) {
			        // Uses hasConnection as sampled in onCreate; connectivity is not rechecked
			        // here.
			        Common.UpdateStaticContent("oday-poster.png", "oday");
			        Common.UpdateStaticContent("oday-map.png", "oday");
			        Common.UpdateStaticContent("info_en.html", "oday");
			        Common.UpdateStaticContent("info_tc.html", "oday");
			    }
			    
			    
			} catch (Exception e) {
				// Copy and fetch failures are only logged; the task still completes, so the dialog
				// is removed and any existing poster is shown.
				Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
            // load image from local storage
            File poster = new File(oDayPath + "/oday-poster.png");
            // If no poster was copied or fetched, the image view keeps what the layout gives it.
            if ( poster.exists() ) {
                Bitmap bitmap = BitmapFactory.decodeFile(poster.getAbsolutePath());
                
                ivODayMain.setImageBitmap(bitmap);
            }
            
			// Runs whether or not a poster exists, so the loading dialog never stays up after the
			// task.
			removeDialog(DIALOG_LOADING);
	    }
    
    }
}
