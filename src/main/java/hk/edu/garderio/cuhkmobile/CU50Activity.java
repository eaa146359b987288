/*
 * Shows a web page whose address arrives in the launching intent's "urlPath" extra, in a WebView
 * scaled so a 640-pixel-wide page fits the screen's shorter side. A custom WebViewClient routes
 * each link. Addresses under HOST_PREFIX load in place. mailto and tel links, and addresses
 * outside the app, go to system activities. .mp4 links open VideoViewActivity, and an in-app link
 * containing back.html closes the screen. A custom WebChromeClient lifts a fullscreen VideoView
 * out of the page and makes it the activity's content, keeping its callback so onDestroy can stop
 * playback. Back finishes the activity, and pause and resume are passed on to the WebView.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CU50Activity extends baseActivity {
	
	private WebView webView;
	/**
	 * Kept so the inner client classes can call setContentView and startActivity on this activity.
	 */
	private Activity self;
	/**
	 * Links starting with this prefix are handled inside the app, except those under its /email
	 * path.
	 */
	public static String HOST_PREFIX = "http://www.50.garderio.edu.hk";
	public static String INTENT_EXTRA_NAME = "urlPath";
	public static String VIDEO_URL = "http://itunes.garderio.edu.hk"; 
	private String url;
	/**
	 * Both this and customViewCallback stay null until a page shows a fullscreen video; onDestroy
	 * reads them.
	 */
	private VideoView video;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private static String logTag = CU50Activity.class.getSimpleName();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cu50);
		
		webView = (WebView) findViewById(R.id.oday_webview);
		
		// assign the client so you can process the scheme and prevent go out the app
	    webView.setWebViewClient(new ILWebViewClient(this, webView));
	    
	    webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        DisplayMetrics metrics = getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        
        // zoom to fit actual screen
        double minDimension = (screenWidth > screenHeight) ? screenHeight : screenWidth; 
        // Initial scale is a percentage that makes 640 page pixels span the shorter side; for
        // example a 720x1280 screen gives 720 / 640 * 100 = 112.5, cast down to 112.
        int zoom = (int) (minDimension / 640.0 * 100);
        webView.setInitialScale(zoom);
	    
	    self = this;
		
	    // Called after both clients and the scale are set, so the first page loads with them in
	    // place.
	    loadUrl();
	}
	
	/**
	 * Takes the address from the launching intent's extra and loads it, keeping a copy in the url
	 * field.
	 */
	private void loadUrl() {
		Intent passedIntent = getIntent();
	    
	    String urlPath = "";
	    urlPath = passedIntent.getStringExtra(INTENT_EXTRA_NAME);
	    url = urlPath;
		webView.loadUrl(urlPath);
	}
	
	/**
	 * When the custom view is a FrameLayout whose focused child is a VideoView, the video becomes
	 * the whole screen and starts; the completion and error callbacks only log.
	 */
	private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			if ( view instanceof FrameLayout ) {
				customViewCallback = callback;
				FrameLayout frame = (FrameLayout) view;
				if ( frame.getFocusedChild() instanceof VideoView ) {
					video = (VideoView) frame.getFocusedChild();
					// A view can have only one parent, so the video is detached from the frame
					// before becoming the content view.
					frame.removeView(video);
					self.setContentView(video);
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);
					video.start();
				}
			}
		}
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(logTag, "Video completed");
		}
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(logTag, "Video error");
			// Returning false marks the error as unhandled, so the player carries on with its
			// default error handling.
			return false;
		}
	}
	
	protected class ILWebViewClient extends WebViewClient {
		Activity context;
		WebView hostView;
		String[] urls;
		
		public ILWebViewClient(Activity activity,
				WebView wb) {
			this.context = activity;
			this.hostView = wb;
		}
		
		/**
		 * True for HOST_PREFIX pages and for mailto and tel links; a HOST_PREFIX + "/email..."
		 * address returns false and takes the external branch.
		 */
		private boolean shouldOpenUrlInApp(String url){
			if ( url.startsWith(HOST_PREFIX + "/email") ) {
				return false;
			}
			
			if ( (url.startsWith(HOST_PREFIX)) || (url.startsWith("mailto")) || (url.startsWith("tel")) )
				return true;
			else
				return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			if(shouldOpenUrlInApp(url)){
				// if need handle mailto:
				Boolean otherHandle = false;
				
				// The system handles these schemes, and the method returns true so the WebView
				// does not try to load them.
				if ( url.startsWith("mailto") || url.startsWith("tel") ) {
					otherHandle = true;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
				
				// An in-app address containing back.html closes this screen instead of loading.
				if ( url.indexOf("back.html") != -1 ) {
					finish();
					return true;
				}

				// Ordinary HOST_PREFIX pages reach here with false and load inside the WebView.
				return otherHandle;
			}else{
				
				if ( url.endsWith(".mp4") ) {
					String videoUrl = url.replace("video://", "http://");
					handleVideoLink(videoUrl);
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				
				// for third party url, call android built-in browser
				return true;
			}
		}
		
		private void handleVideoLink(String url) {
			Intent intent = new Intent(self, VideoViewActivity.class);
			intent.putExtra(VideoViewActivity.INTENT_VIDEO_URL, url);
			self.startActivity(intent);
		}
		
		@Override
		public void onPageFinished(WebView view, String urlf) {
			
		}
		
	}
	
	/**
	 * Without a fullscreen video both fields are null; the catch-all keeps that case from stopping
	 * super.onDestroy.
	 */
	@Override 
	public void onDestroy() {
		try {
			video.stopPlayback();
			customViewCallback.onCustomViewHidden();
		} catch ( Throwable tr ) {
			
		}
		super.onDestroy();
	}
	
	/**
	 * WebView.onPause is called through reflection, and any failure is only logged, so the
	 * activity still pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
	        @SuppressWarnings("rawtypes")
			Class wvClass = Class.forName("android.webkit.WebView");
	        Method onPauseMethod = wvClass.getMethod("onPause");
	        onPauseMethod.invoke(webView);
	    } 
	    catch(ClassNotFoundException cnfe) { Log.d(logTag, cnfe.getMessage()); }
	    catch(NoSuchMethodException nsme) { Log.d(logTag, nsme.getMessage()); }
	    catch(InvocationTargetException ite) { Log.d(logTag, ite.getMessage()); }
	    catch(IllegalAccessException iae) { Log.d(logTag, iae.getMessage()); }
	    catch(Exception e) { Log.d(logTag, e.getMessage()); }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes what onPause paused in the WebView.
		webView.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the activity rather than stepping through the WebView's history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish ();
		    return true;
		}
	
		return super.onKeyDown(keyCode, event);
	} 
}
