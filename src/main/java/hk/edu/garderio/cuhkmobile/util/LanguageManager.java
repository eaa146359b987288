/*
 * Keeps one shared Resources object built from the stored language setting and looks up string ids
 * through it. The singleton constructor reads the language from SettingsManager, setLanguage
 * rebuilds the Resources for a new code, and getLocalizedString reads from whichever Resources was
 * built last.
 */
package hk.edu.garderio.cuhkmobile.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;

import java.util.Locale;

public class LanguageManager
{
    private static LanguageManager singletonObject;
    private Resources resource;
    
    private LanguageManager()
    {
        this.setLanguage(SettingsManager.GetSettingManager().GetLanguage());
    }
    
    public Object clone()
        throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    public void setLanguage(String language)
    {
        Context context = CUHKMobileApp.GetContext();
        Configuration configuration = context.getResources().getConfiguration();
        // Only the exact code zh-TW selects Traditional Chinese; the empty default from
        // GetLanguage, or any other value, selects English.
        if (language.equals("zh-TW"))
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        else
            configuration.locale = Locale.ENGLISH;
        
        this.resource = new Resources(context.getAssets(), null, configuration);
    }
    
    public String getLocalizedString(int id)
    {
        // Reapplies the instance's own configuration and display metrics before every lookup.
        this.resource.updateConfiguration(this.resource.getConfiguration(), this.resource.getDisplayMetrics());
        return this.resource.getString(id);
    }
    
    public static synchronized LanguageManager getLanguageManager()
    {
        if (singletonObject == null)
            singletonObject = new LanguageManager();
        
        return singletonObject;
    }
}
