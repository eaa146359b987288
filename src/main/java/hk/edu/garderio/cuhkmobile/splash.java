package hk.edu.garderio.cuhkmobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;

import hk.edu.garderio.cuhkmobile.util.SettingsManager;

public class splash extends baseActivity {
	protected volatile boolean _active = true;
	protected int _splashTime = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        
        SettingsManager.GetSettingManager().InitialSystemSettings();
        
        // Waits up to _splashTime ms in 100 ms steps. A touch clears _active to end the wait
        // early. The finally block opens main even after an interrupt.
        Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active)
							waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// The splash is finished first, so pressing back from main does not return to
					// it. Back pressed during the wait has finished it already, and leaves the app.
					if (!isFinishing()) {
						finish();
						startActivity(new Intent(splash.this, main.class));
					}
				}
			}};
			splashTread.start();
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			_active = false;
		
		return true;
	}
}
