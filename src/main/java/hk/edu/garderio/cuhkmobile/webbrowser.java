/*
 * Displays a page inside a WebView, titled from the intent's title extra. The page comes either
 * from a url extra or from a content extra rendered as HTML against the app's assets folder. A url
 * extra is routed through an embedded document viewer when it names a PDF and wrapped in an img
 * tag when it names a JPG. myWebViewClient keeps ordinary navigation inside the view, hands tel:,
 * mailto: and a fixed set of sites to other apps, and copies bundled PDFs out of the assets to
 * external storage before opening them. The back key walks the WebView's history before leaving
 * the screen.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.exception.StorageException;
import hk.edu.garderio.cuhkmobile.util.Common;

import java.io.File;
import java.util.List;

public class webbrowser extends baseActivity {
	
	/**
	 * This ID reaches the switch in onCreateDialog only when the base class's onCreateDialog
	 * returns null for it.
	 */
	private static final int DIALOG_CANNOT_OPEN_PDF = 1;
	
	private WebView mWebView;
	private TextView mTextViewTitle;
	private ProgressBar mProgressBarWait;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);

        mWebView = (WebView)findViewById(R.id.webview);
        mTextViewTitle = (TextView)findViewById(R.id.tvTitle);
        mProgressBarWait = (ProgressBar)findViewById(R.id.progressBarWait);

        mWebView.setWebViewClient(new myWebViewClient());
        // JavaScript is enabled for every page this view loads, including the embedded document
        // viewer.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mTextViewTitle.setText(getIntent().getCharSequenceExtra("title"));
        if (getIntent().hasExtra("url")) {
        	String url = getIntent().getCharSequenceExtra("url").toString();
	        // A .pdf URL that does not begin with the viewer prefix is appended to the embedded
	        // viewer address. The match is case-sensitive, so a URL ending in .PDF is loaded
	        // directly.
	        if (url.endsWith(".pdf") && url.indexOf("https://docs.google.com/") != 0) {
	        	url = "https://docs.google.com/gview?embedded=true&url=" + url;
	        }
	        
	        // The URL is HTML-escaped before it is placed in the src attribute, and the image is
	        // stretched to the view's width; the lowercase check lets .JPG match too.
	        if (url.toLowerCase().endsWith(".jpg")) {
	        	mWebView.loadData("<img src=\"" + TextUtils.htmlEncode(url) + "\" width=\"100%\" />", "text/html",null);
	        } else {
	        	mWebView.loadUrl(url);
	        }
	    } else if (getIntent().hasExtra("content")){
	        // Relative links and images in the supplied HTML resolve against assets/files. When
	        // neither extra is present, the view stays blank.
	        mWebView.loadDataWithBaseURL("file:///android_asset/files/", getIntent().getCharSequenceExtra("content").toString(), "text/html", "utf-8", "");
	    }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the in-page history, and falls to the base handling only when
	    // there is nothing left to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	        mWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows the progress bar from the start of each page load until it finishes.
	 */
	private class myWebViewClient extends WebViewClient {
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBarWait.setVisibility(View.VISIBLE);
		}
		
		public void onPageFinished(WebView view, String url) {
			mProgressBarWait.setVisibility(View.GONE);
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url){
			if (url.startsWith("tel:")){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			    startActivity(intent);
			} else if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			    startActivity(intent);
			} else if (url.contains("timetable4.university.example") || url.contains("www.university.example/adm/")
					|| url.contains("www.university.example/proj/ecq") || url.contains("www.university.example/transport_office/")
					|| url.contains("cloud.itsc.university.example/") || url.contains("studentaffairs.events.example/event/")
					|| url.contains("www.orientation.university.example/") || url.contains("osa.university.example/")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(intent);
		    } else {
		    	// Only PDF URLs containing JUPASInfo/File are treated as bundled. Other PDF links
		    	// reach loadUrl unchanged and are not wrapped in the viewer.
		    	if (url.endsWith(".pdf") && url.contains("JUPASInfo/File")) {
			        // File is used only to take the last path segment as the file name; for
			        // example, a URL ending in JUPASInfo/File/a.pdf gives a.pdf, which is copied
			        // from the asset JUPASInfo/a.pdf.
			        File fromFile = new File(url);
			        try {
			        	String toFilePath = Common.GetExternalStorageRootFolder().getAbsolutePath() + "/"
			                    + fromFile.getName();
			        	File toFile = new File(toFilePath);
			        	// The asset is copied only once, and an existing file of the same name is
			        	// reused as it is.
			        	if (!toFile.exists()) {
			        		Common.CopyAsset("JUPASInfo/" + fromFile.getName(), toFile);
			        	}
			        	Intent intentOpenFile = new Intent(Intent.ACTION_VIEW);
			        	intentOpenFile.setDataAndType(Uri.fromFile(toFile), "application/pdf");
			        	intentOpenFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	// Checking for an app that can open the PDF before starting it means the
			        	// cannot-open dialog is shown when none is installed.
			        	List listCanOpenPDF = getPackageManager().queryIntentActivities(intentOpenFile, 0);
			            if (listCanOpenPDF.size() > 0) {
			        		startActivity(intentOpenFile);
			            } else {
			        		showDialog(DIALOG_CANNOT_OPEN_PDF);
			            }
			        } catch (StorageException s) {
		        		showDialog(DIALOG_STORAGE_ERROR);
			        } catch (ActivityNotFoundException a) {
		        		showDialog(DIALOG_CANNOT_OPEN_PDF);
			        } catch (Exception e) {
		        		showDialog(DIALOG_CANNOT_OPEN_PDF);
			        }
		    	} else {
			        view.loadUrl(url);
		    	}
		    }
		    return true;
		}
		
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs from the base class take precedence; returning null means neither the base class
        // nor this switch knows the ID.
        Dialog dialog = super.onCreateDialog(id);
        if ( dialog != null ) {
        	return dialog;
        }
        
        switch (id) {
        case DIALOG_CANNOT_OPEN_PDF:
            return new AlertDialog.Builder( this )
                .setTitle( R.string.app_name )
                .setMessage( R.string.pdf_fail )
                .setPositiveButton( android.R.string.ok, null )
                .create();		
        default:
            return null;
        }
    }
}
