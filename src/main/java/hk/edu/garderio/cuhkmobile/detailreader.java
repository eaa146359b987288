/*
 * Shows a sequence of detail pages in a web view, one id at a time, with next and previous buttons
 * to step through them. The caller passes a format URL, the id list and a start index. configUI is
 * the one place that refreshes the buttons, the position title and the loaded page, and
 * indexChange moves the index before calling it. A web view client keeps pages under the URL's
 * folder inside the view, sends other links to an external viewer and shows a spinner while a page
 * loads.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.Common;

public class detailreader extends baseActivity {
	
	private String baseURL;
	private ImageButton mBtnNext, mBtnPrev;
	private WebView mWebView;
	private ProgressBar mProgressBarWait;
	private TextView mTvTitle;
	private int index;
	private int[] ids;
	private String lang;
    private String baseFolderURL;  
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	 
		
				 
		setContentView(R.layout.detail_reader);
		
        ids = getIntent().getIntArrayExtra("IDs");
        index = getIntent().getIntExtra("index", 0);
        // baseURL is a format string: configUI fills its first slot with the id as a number and
        // its second with the language code.
        baseURL = getIntent().getCharSequenceExtra("baseURL").toString();
        // Keeps everything before the last slash; links that contain this prefix stay in the web
        // view.
        baseFolderURL = baseURL.substring(0, baseURL.lastIndexOf("/"));
        lang = "E";
        
        if (GetApplicationLanguage() == Common.ApplicationLanguage.TC)
        	lang = "TC";
                
        mWebView = (WebView) findViewById(R.id.webview);
        mBtnNext = (ImageButton) findViewById(R.id.btnNext);
        mBtnPrev = (ImageButton) findViewById(R.id.btnPre);
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mProgressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
        
        mWebView.setWebViewClient(new myWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				indexChange(true);				
			}
		});
        
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				indexChange(false);				
			}
		});
        
        configUI();
    }
    
    private void configUI()
    {
    	// With 5 ids and index 4, next is disabled and dimmed to alpha 128 of 255 while previous
    	// stays enabled; with a single id both buttons are off.
    	mBtnNext.setEnabled(index < ids.length - 1);
    	mBtnPrev.setEnabled(index > 0);
    	
    	mBtnNext.setAlpha((index == ids.length - 1) ? 128 : 255);
    	mBtnPrev.setAlpha((index == 0) ? 128 : 255);
    	
    	if (GetApplicationLanguage() == Common.ApplicationLanguage.EN)
    		mTvTitle.setText(String.format("Item %d of %d", index + 1, ids.length));
    	else
    		mTvTitle.setText(String.format("第%d項，共%d項", index + 1, ids.length));
		
		mWebView.loadUrl(String.format(baseURL, ids[index], lang));
    }
    
    private void indexChange(boolean forward)
    {
    	// Moves at most one step and never past either end, so a tap at an edge leaves the index
    	// as it is; configUI runs in both cases.
    	if (forward && index < ids.length - 1)
    		index++;
    	else if (!forward && index > 0)
    		index--;
    	
    	configUI();
    }
    
    private class myWebViewClient extends WebViewClient {
    	
    	// links outside the detail pages are opened in an external viewer
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view,String url) {	        
    		// This is a substring match, so a URL containing baseFolderURL anywhere opens inside the
    		// view.
    		if (url.indexOf(baseFolderURL) != -1)
    			return false;
    		
    		// Returning true tells the web view not to load the URL itself.
    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		mProgressBarWait.setVisibility(View.VISIBLE);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		mProgressBarWait.setVisibility(View.GONE);
    	}
    }
}
