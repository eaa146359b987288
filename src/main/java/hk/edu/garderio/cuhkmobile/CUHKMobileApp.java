package hk.edu.garderio.cuhkmobile;

import android.app.Application;
import android.content.Context;

public class CUHKMobileApp extends Application {
	 
	/**
     * Keeps a reference of the application context
     */
    private static CUHKMobileApp instance;
    
    /**
     * Required default constructor
     */
    public CUHKMobileApp() {
		super();
		instance = this;
	}
 
    /**
     * Returns the application context
     *
     * @return application context
     */
    public static Context GetContext() {
     return instance;
    }
}
