/*
 * Runs the home screen: a grid of buttons that each open a feature, either an in-app activity or
 * an external view intent. onCreate records the language in use, binds every button to this
 * activity's onClick, starts the background animation and asks for location, phone and storage
 * permissions on Android M and later. Each onResume rechecks connectivity. It disables and dims
 * the network-only buttons when offline and enables the map if offline map data exists. onRestart
 * compares the saved language with the current one and relaunches the screen when they differ.
 */
package hk.edu.garderio.cuhkmobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.Common.ApplicationLanguage;
import hk.edu.garderio.cuhkmobile.util.LanguageManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

/**
 * This class is the class which handles the coming of the main activity
 * of the application
 *
 */
public class main extends baseActivity implements OnClickListener {

	/**
	 * Starting the AnimationDrawable is deferred to a Runnable posted to the background view, so
	 * start() runs after onCreate has returned rather than during view setup.
	 */
	class animationStarter implements Runnable
	{
		public void run()
    	{
			((AnimationDrawable)findViewById(R.id.ivMainBg).getBackground()).start();
    	}
	}
	
 	public static final String MESSAGE_KEY_ONE = "message";
 	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
 		
 	private Button btnNews;
 	private Button btnEvents;
 	private Button btnContact;
 	private Button btnMap;
 	private Button btnGallery;
 	private Button btnVideo;
 	private Button btnLibrary; 	
 	private Button btnClassroom;
 	private Button btnBus;
 	private Button btnAlmanac;
 	private Button btnNewStudent; 	
 	private Button btnODay; 	
 	
 	/**
 	 * Language captured in onCreate. onRestart compares it with the current setting to decide
 	 * whether the screen must be rebuilt.
 	 */
 	private Common.ApplicationLanguage lang;
 	
 	//Restart the activity when the application language has changed
 	@Override
    public void onRestart()
    {
    	// When the language changed while this activity was stopped, it finishes and starts a new
    	// main so every label is inflated again in the new language.
    	super.onRestart();
    	
    	if (lang != GetApplicationLanguage())
    	{
    		finish();
	    	Intent intent = new Intent(this,main.class);
			startActivity(intent);
    	}
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Connectivity is sampled once, so the enabled state and the dimming below always agree
    	// for this resume.
    	boolean network = NetworkManager.hasNetworkConnection();
    	// Lets the map stay usable offline when map data for the current language is already
    	// stored.
    	boolean offlineMap = Common.CheckOfflineMapData(lang);
    	btnMap.setEnabled(network ||
    			offlineMap);
    	btnGallery.setEnabled(network);
    	btnVideo.setEnabled(network);
    	btnLibrary.setEnabled(network);
    	btnODay.setEnabled(network);
    	
    	SettingsManager settingsManager = SettingsManager.GetSettingManager();
    	// Both animations use the same start and end alpha, so each acts as a fixed opacity: 0.64
    	// for dimmed buttons and 1.0 for active ones. Fill-after keeps the dimmed alpha once the
    	// animation ends.
    	AlphaAnimation off = new AlphaAnimation(0.64f,0.64f);
    	off.setFillAfter(true);
    	AlphaAnimation on = new AlphaAnimation(1.0f,1.0f);
    	off.setFillAfter(true);
    	if (!network)
    	{
    		// Disable all online modules
    		btnGallery.startAnimation(off);
    		btnVideo.startAnimation(off);
    		btnLibrary.startAnimation(off);
    		btnODay.startAnimation(off);
    		// The network error dialog appears only while the setting is true. Clearing it right
    		// after means later resumes skip the dialog until the setting is turned back on.
    		if (settingsManager.GetDisplayNetworkError())
    		{
    			// Network error dialog
    			showDialog(DIALOG_NETWORK_ERROR);
    			settingsManager.SetDisplayNetworkError(false);
    		}
    	}
    	else
    	{
    		btnGallery.startAnimation(on);
    		btnVideo.startAnimation(on);
    		btnLibrary.startAnimation(on);
    		btnODay.startAnimation(on);
    	}
    	// The map is dimmed only when both sources are unavailable, matching its enabled state
    	// above.
    	if (!network && !offlineMap)
    	{
    		btnMap.startAnimation(off);
    	}
    	else
    	{
    		btnMap.startAnimation(on);
    	}
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The language must be read before anything else so onRestart has a value to compare
        // against.
        super.onCreate(savedInstanceState);
        lang = GetApplicationLanguage();
        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        btnNews = (Button)findViewById(R.id.btnNews);
        btnNews.setOnClickListener(this);
        btnEvents = (Button)findViewById(R.id.btnEvents);
        btnEvents.setOnClickListener(this);
        btnContact = (Button)findViewById(R.id.btnContact);
        btnContact.setOnClickListener(this);
        btnMap = (Button)findViewById(R.id.btnMap);
        btnMap.setOnClickListener(this);
        btnAlmanac = (Button)findViewById(R.id.btnAlmanac);
        btnAlmanac.setOnClickListener(this);
        btnBus = (Button)findViewById(R.id.btnBus);
        btnBus.setOnClickListener(this);
        btnGallery = (Button)findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(this);
        btnVideo = (Button)findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(this);
        btnLibrary = (Button)findViewById(R.id.btnLibrary);
        btnLibrary.setOnClickListener(this);
        btnClassroom = (Button)findViewById(R.id.btnClassroom);
        btnClassroom.setOnClickListener(this);
        btnNewStudent = (Button)findViewById(R.id.btnNewStudent);
        btnNewStudent.setOnClickListener(this);
        btnODay = (Button)findViewById(R.id.btnODay);
        btnODay.setOnClickListener(this);
        
        ImageButton btnInfo = (ImageButton)findViewById(R.id.iBtnInfo);
        btnInfo.setOnClickListener(this);
        // Posting queues the animation start behind the current layout work on the view's thread.
        findViewById(R.id.ivMainBg).post(new animationStarter());
        NetworkManager.hasNetworkConnection();
        
        // Request the runtime permissions if any of them is not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        // If even one of the four permissions is missing, all four are requested together with
	        // request code 2.
	        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED 
	        		|| ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED 
	        		|| ContextCompat.checkSelfPermission( this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
	        		|| ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
	            ActivityCompat.requestPermissions(
	                    this,
	                    new String[] {
	                            Manifest.permission.ACCESS_COARSE_LOCATION,
	                            Manifest.permission.ACCESS_FINE_LOCATION,
	                            Manifest.permission.CALL_PHONE,
	                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                            2);
	        }
        }
		
    }

	
    @Override
    public void onClick(View view) {
    	Intent intent;
    	String lib;
    	String url;
    	SettingsManager settingsManager;
    	
    	switch(view.getId())
    	{
    		case R.id.iBtnInfo:
    			intent = new Intent(this,info.class);
    			startActivity(intent);
    			break;
    		case R.id.btnNews:
    			intent = new Intent(this,news.class);
    			startActivity(intent);
    			break;
    		case R.id.btnEvents:
    			intent = new Intent(this,events.class);
    			startActivity(intent);
    			break;
    		case R.id.btnBus:
    	    	if (NetworkManager.hasNetworkConnection())
    	    	{
	    			// Any language other than EN selects the "tc" variant.
	    			lib = GetApplicationLanguage() == ApplicationLanguage.EN ? "" : "tc";
	        		settingsManager = SettingsManager.GetSettingManager();
	        		// The shuttle URL from the settings is a format string with one %s. For EN an
	        		// empty string is inserted, and for other languages "tc" is inserted. Without
	        		// a connection the bus activity opens instead for offline display.
	        		url = String.format(settingsManager.GetShuttleURL(), lib);
		    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    		startActivity(intent);
    	    	}
    	    	else
    	    	{
    	    		//Perform offline display mode
    	    		intent = new Intent(this,bus.class);
	    			startActivity(intent);
    	    	}
    			break;
    		case R.id.btnClassroom:
            	intent = new Intent(this,classroom.class);
            	// The classroom activity is given a localized title, the XPath of its starting
            	// node and a starting level of 1.
            	intent.putExtra("title", LanguageManager.getLanguageManager().getLocalizedString(R.string.classroom_title));
            	intent.putExtra("xPath", "/Classroom/Region");
            	intent.putExtra("level", 1);
    	    	startActivity(intent);				
    			break;
    		case R.id.btnContact:
            	intent = new Intent(this,contact.class);
            	intent.putExtra("title", LanguageManager.getLanguageManager().getLocalizedString(R.string.contact_title));
            	// The contact directory starts from this XPath and, unlike the classroom, receives
            	// no level.
            	intent.putExtra("xPath", "/ContactDirectory/Category");
    	    	startActivity(intent);
				break;
    		case R.id.btnAlmanac:
    			intent = new Intent(this,almanac.class);
            	startActivity(intent);
				break;
    		case R.id.btnGallery:
    			intent = new Intent(this,gallery.class);
            	startActivity(intent);
				break;
    		case R.id.btnVideo:
    			//Redirect the link to Youtube CUHKchannel
    			intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@CUHKchannel/"));
        		startActivity(intent);

    			break;
    		case R.id.btnLibrary:
    			// The library URL is formatted the same way as the shuttle URL, but with "EN" or
    			// "TC".
    			lib = GetApplicationLanguage() == ApplicationLanguage.EN ? "EN" : "TC";
        		settingsManager = SettingsManager.GetSettingManager();
        		url = String.format(settingsManager.GetLibraryURL(), lib);
        		intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        		startActivity(intent);
        		break;
        	case R.id.btnMap:
                // This opens the map activity without a connectivity check. onResume has already
                // disabled the button when there is neither a network nor offline map data.
                intent = new Intent(this,map_osm.class);
            	startActivity(intent);
				break;
            case R.id.btnNewStudent:
                intent = new Intent(this,newStudent.class);
                startActivity(intent);
                break;
            case R.id.btnODay:
                // INFO DAY
                intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("https://infoday.garderio.edu.hk/"));
                // Info Day opens in whatever app handles web links, as the video button does.
                startActivity(intent);
                break;
    	}
    }
    
}
