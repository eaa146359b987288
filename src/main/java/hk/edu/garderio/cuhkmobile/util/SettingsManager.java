/*
 * Stores app settings in one private SharedPreferences file: mostly server URL format strings,
 * plus a few flags, a timeout and per-item timestamps. InitialSystemSettings writes the URL
 * defaults, the network-error flag and the timeout in one commit. The Get methods read values back
 * with a fallback when a key is absent, and the Set methods each write a single value. Callers
 * fill the %s and %d placeholders with String.format, as XMLManager does for the XML update URL.
 * One lazily created instance, bound to the context from CUHKMobileApp.GetContext, is shared
 * through GetSettingManager.
 */
package hk.edu.garderio.cuhkmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;

public class SettingsManager
{
	/**
	 * Created on the first GetSettingManager call; the private constructor and the clone that
	 * throws leave it as the only instance.
	 */
	private static SettingsManager singletonObject;
	
	/**
	 * Backing store shared by every getter and setter; the key strings below are what is
	 * persisted, so changing one leaves values stored under the old string unreachable.
	 */
	private SharedPreferences pref;
	
	// key variable for shared preferences
	private String languageKey          = "user_lang";          // key variable for the language string (zh-TW or en)
	private String newsUpdateURL        = "news_update_url";    // key variable for the news update URL
	private String mobileNewsURL        = "mobile_news_url";    // key variable for the mobile news URL
	private String originalNewsURL      = "orginal_news_url";   // key variable for the orginal news URL
	private String featureUpdateURL     = "feature_update_url"; // key variable for the feature update URL
	private String mobileFeatureURL     = "mobile_feature_url"; // key variable for the mobile feature URL
	private String originalFeatureURL   = "original_feature_url";// key variable for the original feature URL
	private String eventsUpdateURL      = "events_update_url";  // key variable for the events update URL
	private String mobileEventsURL      = "mobile_events_url";  // key variable for the mobile events URL
	private String originalEventsURL    = "original_events_url";// key variable for the original events URL
	private String galleryURL           = "gallery_url";
	private String videoURL             = "video_url";
	private String xmlUpdateURL         = "xml_update_url";
	private String staticContentUpdateURL = "static_content_update_url";
	private String courseURL            = "course_url";
	private String displayNetworkError  = "display_network_error";
	private String networkConnectionTimeout = "network_connection_timeout";
	private String libraryURL           = "library_url";
	private String shuttleURL           = "shuttle_url";
    /**
     * Not written by InitialSystemSettings, so it reads true until SetReceiveNotification stores a
     * value.
     */
    private String notification         = "receive_notification";
    private String tweetList			= "tweet_list";
    private String tweet				= "tweet";
    /**
     * Separate timestamps per map language, written only by SetMapLastUpdateTime.
     */
    private String mapLastUpdateEN		= "map_last_update_en";
    private String mapLastUpdateTC		= "map_last_update_tc";
	
	private SettingsManager(Context context)
	{
	    // MODE_PRIVATE makes the file accessible only to this application; every SharedPreferences
	    // opened with this name sees the same data.
	    this.pref = context.getSharedPreferences("SETTING_Pref", Context.MODE_PRIVATE);
	}
	
	public Object clone()
	    throws CloneNotSupportedException
	{
	    throw new CloneNotSupportedException();
	}
	
    public void InitialSystemSettings()
    {
        // Overwrites every listed key on each call, so a display-network-error flag of false
        // stored earlier is reset to true, while the language, notification, map and
        // static-content keys are left untouched. Each %d and %s must be filled in order by the
        // caller: the mobile news URL takes an integer ID then a language string, and the XML
        // update URL takes name, version and language. commit writes synchronously and its success
        // result is ignored.
        this.pref.edit()
        .putString(this.newsUpdateURL, "http://app.university.example/Mobile/Updater.php?Type=N")
        .putString(this.mobileNewsURL, "http://app.university.example/Mobile/MobileNews_Android.php?ID=%d&Lang=%s")
        .putString(this.originalNewsURL, "http://press.university.example/%s/press_detail.php?id=%d")
        .putString(this.featureUpdateURL, "http://app.university.example/Mobile/Updater.php?Type=F")
        .putString(this.mobileFeatureURL, "http://app.university.example/Mobile/FeatureStory_Android.php?ID=%d&Lang=%s")
        .putString(this.originalFeatureURL, "http://www.university.example/%s/features/%s")
        .putString(this.eventsUpdateURL, "http://app.university.example/Mobile/Updater.php?Type=E")
        .putString(this.mobileEventsURL, "http://app.university.example/Mobile/MobileEvent_Android.php?ID=%d&Lang=%s")
        .putString(this.originalEventsURL, "http://press.university.example/%s/events_detail.php?id=%d")
        .putString(this.galleryURL, "http://app.university.example/Mobile/Gallery.php?Lang=%s")
        .putString(this.videoURL, "http://app.university.example/Mobile/Updater.php?Type=V")
        .putString(this.xmlUpdateURL, "http://app.university.example/Mobile/XMLUpdater.php?Name=%s&Version=%s&Lang=%s")
        .putString(this.staticContentUpdateURL, "http://app.university.example/Mobile/StaticContent.php?Name=%s&Updatetime=%d")
        .putString(this.courseURL, "http://app.university.example/Mobile/Course.php?Action=%s&Value=%s&Lang=%s")
        .putString(this.libraryURL, "http://app.university.example/Mobile/Library.php?Lang=%s")
        .putString(this.shuttleURL, "https://transport.university.example/%s")
        .putString(this.tweetList, "http://search.twitter.com/search.json?q=from:%s")
        .putString(this.tweet, "https://mobile.twitter.com/%s/status/%s")
        .putBoolean(this.displayNetworkError, true)
        .putInt(this.networkConnectionTimeout, 20000)
        .commit();
    }
    
    public String GetLanguage()
	{
	    // Returns the empty string until SetLanguage stores a value; LanguageManager treats that
	    // as English.
	    return this.pref.getString(this.languageKey, "");
	}
    
    public String GetNewsUpdateURL()
	{
	    return this.pref.getString(this.newsUpdateURL, "");
	}
    
    public String GetMobileNewsURL()
    {
        return this.pref.getString(this.mobileNewsURL, "");
    }
    
    public String GetOriginalNewsURL()
    {
        return this.pref.getString(this.originalNewsURL, "");
    }
    
    public String GetFeatureUpdateURL()
    {
        return this.pref.getString(this.featureUpdateURL, "");
    }
    
    public String GetMobileFeatureURL()
    {
        return this.pref.getString(this.mobileFeatureURL, "");
    }
    
    public String GetOriginalFeatureURL()
    {
        return this.pref.getString(this.originalFeatureURL, "");
    }
    
    public String GetEventsUpdateURL()
    {
        return this.pref.getString(this.eventsUpdateURL, "");
    }
    
    public String GetMobileEventsURL()
    {
        return this.pref.getString(this.mobileEventsURL, "");
    }
    
    public String GetOriginalEventsURL()
    {
        return this.pref.getString(this.originalEventsURL, "");
    }
    
    public String GetGalleryURL()
    {
        return this.pref.getString(this.galleryURL, "");
    }
    
    public String GetVideoURL()
    {
        return this.pref.getString(this.videoURL, "");
    }
    
    public String GetXMLUpdateURL()
    {
        return this.pref.getString(this.xmlUpdateURL, "");
    }
    
    public String GetStaticContentUpdateURL()
    {
        return this.pref.getString(this.staticContentUpdateURL, "");
    }
    
    public String GetCourseURL()
    {
        return this.pref.getString(this.courseURL, "");
    }
    
    public String GetLibraryURL()
    {
        return this.pref.getString(this.libraryURL, "");
    }
    
    public String GetShuttleURL()
    {
        return this.pref.getString(this.shuttleURL, "");
    }
    
    public boolean GetDisplayNetworkError()
    {
        return this.pref.getBoolean(this.displayNetworkError, true);
    }
    
    public int GetNetworkConnectionTimeout()
    {
        // Falls back to 10 * 1000 = 10000 only before InitialSystemSettings has run; after that it
        // reads the stored 20000.
        return this.pref.getInt(this.networkConnectionTimeout, 10 * 1000);
    }
    
    public boolean GetReceiveNotification()
    {
        return this.pref.getBoolean(this.notification, true);
    }
    
    public String GetTweetListURL()
    {
    	return this.pref.getString(this.tweetList, "");
    }
    
    public String GetTweetURL()
    {
    	return this.pref.getString(this.tweet, "");
    }
    
    public long GetMapLastUpdateTime(Common.ApplicationLanguage lang)
    {
    	// Any language other than EN reads the TC key; -1 means no update time has been stored for
    	// that language.
    	return (lang == Common.ApplicationLanguage.EN) ? this.pref.getLong(this.mapLastUpdateEN, -1) : this.pref.getLong(this.mapLastUpdateTC, -1);
    }
    
    public void SetReceiveNotification(boolean setting)
    {
        this.pref.edit().putBoolean(this.notification, setting).commit();
    }
    
    public void SetLanguage(String lang)
	{
	    this.pref.edit().putString(this.languageKey, lang).commit();
	}
    
    public void SetMapLastUpdateTime(Common.ApplicationLanguage lang, long time)
    {
    	// Mirrors the read path: EN writes its own key, and every other value writes the TC key.
    	if (lang == Common.ApplicationLanguage.EN)
    	{
    		this.pref.edit().putLong(this.mapLastUpdateEN, time).commit();
    	}
    	
    	else
    	{
    		this.pref.edit().putLong(this.mapLastUpdateTC, time).commit();
    	}
    }
    
    public void SetDisplayNetworkError(boolean display)
	{
	    this.pref.edit().putBoolean(this.displayNetworkError, display).commit();
	}
    
    public long GetStaticContentTimestamp(String name)
    {
        // Keys are built per content name, e.g. name campus gives timestamp_campus; 0 is returned
        // when that name has never been stamped.
        return this.pref.getLong("timestamp_" + name, 0);
    }
    
    public void SetStaticContentTimestamp(String name, long time)
    {
        this.pref.edit().putLong("timestamp_" + name, time).commit();
    }
	
	public static synchronized SettingsManager GetSettingManager()
	{
		// Synchronized so concurrent first calls cannot create two instances; the application
		// context must already be available here.
		if (singletonObject == null)
		    singletonObject = new SettingsManager(CUHKMobileApp.GetContext());
		
		return singletonObject;
	}
}
