/*
 * Shows a list of JUPAS admission documents in the app's current language and opens whichever one
 * the user taps. onCreate builds a list of Title/FileName tables, and jupasInfoAdapter turns each
 * entry into a row that carries its title and file name as the view tag. The click listener reads
 * that tag back. Names without "pdf" open from the bundled assets in the in-app web browser
 * activity. PDFs are first copied to external storage and then handed to an external viewer.
 * Failures go through showDialog, and onCreateDialog supplies the alert for the missing-viewer
 * case.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.exception.StorageException;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.Common.ApplicationLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class displays the information about JUPAS Admission in the activity
 * 
 */
public class jupasAdmission extends baseActivity {
		
	/**
	 * Dialog id for the case where no installed app can show a PDF. onCreateDialog only builds
	 * this alert when super.onCreateDialog returns null, so the id must not clash with one the
	 * base class already handles.
	 */
	private static final int DIALOG_CANNOT_OPEN_PDF = 1;
	
	/**
	 * Locks the screen to portrait, fills the adapter's source list for the current language, then
	 * wires the click handling that opens each document.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jupas_admission);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Define adapter source data
        ArrayList<Hashtable<String,String>> ls = new ArrayList<Hashtable<String,String>>();
        
        //Prepare the data based on the application language
        if (GetApplicationLanguage() == ApplicationLanguage.EN)
        {
        	// Each entry pairs a display title with a file name under the assets folder JUPASInfo.
        	// The file name alone decides how a tap opens it: .htm files go to the web view, .pdf
        	// files go to an external viewer.
        	Hashtable<String, String> data = new Hashtable<String, String>();
    		data.put("Title", "Minimum University and Programme Requirements");
    		data.put("FileName", "File1e.pdf");
    		ls.add(data);
    		
    		Hashtable<String, String> data1 = new Hashtable<String, String>();
    		data1.put("Title", "Programme Admission Grades (2015 Entry)");
    		data1.put("FileName", "File2e.pdf");
    		ls.add(data1);
    		
    		Hashtable<String, String> data2 = new Hashtable<String, String>();
    		data2.put("Title", "Calculation of Admission Scores (2016 Entry)");
    		data2.put("FileName", "File3e.htm");
    		ls.add(data2);
    		
    		Hashtable<String, String> data3 = new Hashtable<String, String>();
    		data3.put("Title", "Interview Arrangements (2016 Entry)");
    		data3.put("FileName", "File4e.htm");
    		ls.add(data3);
    		
    		Hashtable<String, String> data4 = new Hashtable<String, String>();
    		data4.put("Title", "Programmes with Heavier Weightings on HKDSE Subjects (2016 Entry)");
    		data4.put("FileName", "File5e.htm");
    		ls.add(data4);
    		
    		Hashtable<String, String> data5 = new Hashtable<String, String>();
    		data5.put("Title", "Arrangement for Applicants with More Than One Sitting of HKDSE (2016 Entry)");
    		data5.put("FileName", "File6e.htm");
    		ls.add(data5);
    		
    		Hashtable<String, String> data6 = new Hashtable<String, String>();
    		data6.put("Title", "Contact Us & Events");
    		data6.put("FileName", "File7e.htm");
    		ls.add(data6);
        }
        else if (GetApplicationLanguage() == ApplicationLanguage.TC)
        {
        	// Mirrors the English list in the same order, using the "c" variants of each file. For
        	// any language other than EN or TC, ls stays empty and the list shows no rows.
        	Hashtable<String, String> data = new Hashtable<String, String>();
    		data.put("Title", "大學及課程最低入學要求");
    		data.put("FileName", "File1c.pdf");
    		ls.add(data);
    		
    		Hashtable<String, String> data1 = new Hashtable<String, String>();
    		data1.put("Title", "2015 年度課程取錄新生文憑試成績");
    		data1.put("FileName", "File2c.pdf");
    		ls.add(data1);
    		
    		Hashtable<String, String> data2 = new Hashtable<String, String>();
    		data2.put("Title", "2016 年度入學分數計算方法");
    		data2.put("FileName", "File3c.htm");
    		ls.add(data2);
    		
    		Hashtable<String, String> data3 = new Hashtable<String, String>();
    		data3.put("Title", "2016 年度面試安排");
    		data3.put("FileName", "File4c.htm");
    		ls.add(data3);
    		
    		Hashtable<String, String> data4 = new Hashtable<String, String>();
    		data4.put("Title", "2016 年度佔較高比重之香港中學文憑考試科目");
    		data4.put("FileName", "File5c.htm");
    		ls.add(data4);
    		
    		Hashtable<String, String> data5 = new Hashtable<String, String>();
    		data5.put("Title", "2016 年度文憑試重考生計分安排");
    		data5.put("FileName", "File6c.htm");
    		ls.add(data5);
    		
    		Hashtable<String, String> data6 = new Hashtable<String, String>();
    		data6.put("Title", "聯絡我們 及 活動資訊");
    		data6.put("FileName", "File7c.htm");
    		ls.add(data6);
        }
		
        ListView listView = (ListView)findViewById(R.id.lvJUPASInfo);
        // The adapter keeps a reference to ls rather than a copy, so the entries must be complete
        // before this point.
        listView.setAdapter(new jupasInfoAdapter(ls));
        listView.setOnItemClickListener(new OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag comes from getView as {title, fileName}. If the file name is empty, the
				// tap does nothing.
				String[] content = (String[])view.getTag();
				if (content[1].length() > 0)
				{
					// This matches "pdf" anywhere in the name, not just the extension. For
					// example, "File3e.htm" gives -1 and opens in the web view, while "File1e.pdf"
					// gives 7 and takes the PDF path.
					if (content[1].indexOf("pdf") == -1)
					{
						//Open the info in the WebView
						Intent intent=new Intent(jupasAdmission.this,webbrowser.class);
						intent.putExtra("title", content[0]);
						intent.putExtra("url", String.format("file:///android_asset/JUPASInfo/%s", content[1]));
						startActivity(intent);
					}
					else
					{
						try
						{
							// The PDF must exist as a real file for Uri.fromFile. It is copied
							// from the assets only when missing, so an existing file with that
							// name is reused unchanged on later taps.
							String file = Common.GetExternalStorageRootFolder().getAbsolutePath() + "/" +content[1];
							File outputFile = new File(file);
							if (!outputFile.exists())
							{				
								// Extract the file from the assets subfolder
								Common.CopyAsset("JUPASInfo/"+content[1], outputFile);
							}
							//Open the file with the PDF viewer
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(outputFile), "application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Checking for a handling activity first turns a missing viewer into
							// the dialog instead of an exception. The ActivityNotFoundException
							// catch below covers the same case if startActivity still fails.
							if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
								startActivity(intent);
							} else {
								showDialog(DIALOG_CANNOT_OPEN_PDF);
							}
						}
						catch(StorageException ex)
						{
							//Storage is not available
							showDialog(DIALOG_STORAGE_ERROR);
						}
						catch(ActivityNotFoundException ex)
						{
							//Cannot find PDF viewer. Display the error.
							showDialog(DIALOG_CANNOT_OPEN_PDF);
						}
						catch(Exception ex)
						{
							//Copying or opening failed: show the error
							showDialog(DIALOG_STORAGE_ERROR);
						}
					}
				}
			}
        });
	}
	
	/**
	 * Static nested class, so it holds no reference to the activity. Its inflater therefore comes
	 * from the context returned by CUHKMobileApp.GetContext().
	 */
	private static class jupasInfoAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = LayoutInflater.from(CUHKMobileApp.GetContext());
		private ArrayList<Hashtable<String,String>> source;
		
		public jupasInfoAdapter(ArrayList<Hashtable<String,String>> source)
		{
			this.source = source;
		}
		
		public int getCount() {
			return source.size();
		}

		public Object getItem(int position) {
			return source.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is never reused; every call inflates a new row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Hashtable<String,String> entry = source.get(position);
			View vw;
			// Entries with a "Name" key render as section headers without a tag. The entries built
			// in onCreate carry only Title and FileName, so here every row is a detail row.
			if (entry.containsKey("Name"))
			{
				vw = mInflater.inflate(R.layout.section_header,null);
				TextView lbl = (TextView)vw.findViewById(R.id.tvSectionHeader);
				lbl.setText(entry.get("Name"));
	        }
	        else
	        {
	        	vw = mInflater.inflate(R.layout.detail_list_layout, null);
	        	TextView lbl = (TextView)vw.findViewById(R.id.tvDetailHeader);
	        	lbl.setVisibility(View.GONE);
	        	lbl = (TextView)vw.findViewById(R.id.tvDetailContent);
	        	lbl.setText(entry.get("Title"));
	        	lbl.setTextSize(16.0f);
	        	lbl.setPadding(5, 5, 5, 5);
	        	
	        	
	        	//Store title and file name in tag
	        	vw.setTag(new String[]{entry.get("Title"),entry.get("FileName")});
	        	
	        }
			
	        return vw;
		}
	}
	
	/**
	 * Asks the base class first and only handles DIALOG_CANNOT_OPEN_PDF itself, with a plain alert
	 * whose OK button just dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    dialog = super.onCreateDialog(id);
	    
	    if (dialog == null)
	    {
		    switch(id)
		    {
		        case DIALOG_CANNOT_OPEN_PDF:
		        	dialog = new AlertDialog.Builder(this)
	                    .setTitle(R.string.app_name)
	                    .setMessage(R.string.pdf_fail)
	                    .setPositiveButton(android.R.string.ok, null)
	                    .create();
		            break;
		        // Any other id, such as DIALOG_STORAGE_ERROR, gets a dialog only if
		        // super.onCreateDialog returned one above.
		        default:
		            dialog = null;
		    }
	    }
	    
	    return dialog;
	}
}
