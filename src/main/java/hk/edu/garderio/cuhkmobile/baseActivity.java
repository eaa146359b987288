/*
 * Abstract base activity that sets the app's display language from a stored setting, falling back
 * to the device locale on first run, and applies it to the resources before a subclass inflates
 * any layout. It also removes the title bar, builds the shared storage-error, network-error and
 * loading dialogs under negative ids, and offers helpers for display metrics, hiding the soft
 * keyboard and starting a feedback email. Subclasses call super.onCreate before setContentView and
 * pass dialog ids to super.onCreateDialog first.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.util.Locale;

public abstract class baseActivity extends Activity
{
    /**
     * Shared dialog ids are negative; bus uses 0 to 3 for its own, so the two sets do not collide.
     */
    protected final static int DIALOG_STORAGE_ERROR = -1;
    protected final static int DIALOG_LOADING = -2;
    protected final static int DIALOG_NETWORK_ERROR = -3;
    
    /**
     * An empty stored code means no language was chosen yet, so one is derived from the device
     * locale, saved, and read back. Every stored code except "zh-TW" maps to EN, e.g. "zh-TW"
     * gives TC while "en" gives EN.
     */
    protected Common.ApplicationLanguage GetApplicationLanguage() {
		SettingsManager sm = SettingsManager.GetSettingManager();
        String Language = sm.GetLanguage();
        if(Language.equals("")) {
        	Configuration config = getResources().getConfiguration();
        	//Default Language for Chinese locale is TC
        	if(config.locale.getLanguage().equals("zh") || config.locale.getLanguage().equals("zh-TW") || config.locale.getLanguage().equals("zh-HK")) {
        		sm.SetLanguage("zh-TW");
        	} else {
        		//Default Language for other locale is EN
        		sm.SetLanguage("en");
        	}
            Language = sm.GetLanguage();
        }
        Common.ApplicationLanguage language = Common.ApplicationLanguage.EN;
        if (Language.equals("zh-TW"))
            language = Common.ApplicationLanguage.TC;

        return language;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Replaces the locale in the resource configuration so later string and layout lookups
        // follow the app setting rather than the device language.
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        if (this.GetApplicationLanguage() == Common.ApplicationLanguage.EN)
            configuration.locale = Locale.ENGLISH;
        else
        {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        }
        DisplayMetrics metrics = resources.getDisplayMetrics();
        this.getResources().updateConfiguration(configuration, metrics);

        // Window features must be requested before content is set, which subclasses do only after
        // this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    protected DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Unknown ids return null, which the override in bus checks to decide whether to build the
        // dialog itself.
        switch(id)
        {
        case DIALOG_STORAGE_ERROR:
            return new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.storage_error))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                .create();

        case DIALOG_NETWORK_ERROR:
            return new AlertDialog.Builder(this)
            .setTitle(R.string.network_dialog_header)
            .setMessage(getString(R.string.network_dialog_message))
            .setPositiveButton(android.R.string.ok, null)
            .create();

        case DIALOG_LOADING:
            // Shows an indeterminate, non-cancelable progress dialog at once; callers close it
            // with removeDialog.
            return ProgressDialog.show(this, "", getString(R.string.loading_dialog), true, false);
        
        default:
            return null;
        }
    }

    protected void hideKeyboard(IBinder token) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, 0);
	}
    
    protected void sendEmail(){
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@campusapp.example" });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feebback about Campus Mobile");
		startActivity(emailIntent);
    }
}
