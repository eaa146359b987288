/*
 * Shows a fixed list of new-student resources in the current app language and opens the one
 * tapped. onCreate builds title and file-name pairs. newStudentAdapter draws each pair as a row
 * and stores it on the row view as its tag. The click listener reads that tag back to choose how
 * to open the file. Files whose names lack "pdf" open from the bundled assets in the webbrowser
 * activity; the rest are copied to external storage and passed to an outside PDF viewer, and
 * onCreateDialog supplies the error dialog.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class newStudent extends baseActivity {
	/**
	 * Dialog id shown when no activity can open the PDF; onCreateDialog builds its dialog.
	 */
	private static final int DIALOG_CANNOT_OPEN_PDF = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_student);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Each entry maps "Title" to the row text and "FileName" to a file under the assets folder
		// files/. A language other than EN or TC leaves the list empty, so no rows appear.
		ArrayList<Hashtable<String, String>> dataList = new ArrayList<Hashtable<String, String>>();
		
		if (GetApplicationLanguage() == ApplicationLanguage.EN) {
			Hashtable<String, String> dataItem = new Hashtable<String, String>();
			dataItem.put("Title", "Example University New Student Orientation Website");
			dataItem.put("FileName", "ug_oritentation_eng.htm");
			dataList.add(dataItem);
			
			Hashtable<String, String> dataItem2 = new Hashtable<String, String>();
			dataItem2.put("Title", "24 Hour Emotional Support Hotline");
			dataItem2.put("FileName", "hotline_eng.htm");
			dataList.add(dataItem2);
		} else if (GetApplicationLanguage() == ApplicationLanguage.TC) {
			Hashtable<String, String> dataItem = new Hashtable<String, String>();
			dataItem.put("Title", "範例大學新生迎新網站");
			dataItem.put("FileName", "ug_oritentation_chi.htm");
			dataList.add(dataItem);
			
			Hashtable<String, String> dataItem2 = new Hashtable<String, String>();
			dataItem2.put("Title", "24 小時情緒支援熱線");
			dataItem2.put("FileName", "hotline_chi.htm");
			dataList.add(dataItem2);

		}
		
		ListView lvFile = (ListView)findViewById(R.id.lvNewStudent);
		lvFile.setAdapter(new newStudentAdapter(dataList));
		
		lvFile.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag set in newStudentAdapter.getView is {Title, FileName}. An empty file
				// name makes the tap do nothing.
				String[] data = (String[])view.getTag();
				if(data[1].length() > 0) {
					if(data[1].indexOf("pdf")==-1) {
						Intent i = new Intent(newStudent.this, webbrowser.class);
						i.putExtra("title", data[0]);
						i.putExtra("url", String.format("file:///android_asset/files/%s", data[1]));
						startActivity(i);
					}
					else
					{
						try {
							String filePath = Common.GetExternalStorageRootFolder().getAbsolutePath() + "/" + data[1];						
							File pdf = new File(filePath);
							// The copy is made only once. An existing file of the same name is
							// reused as it is, so a later change to the asset is not copied while
							// that file exists.
							if (!pdf.exists()) {
								InputStream is = getAssets().open("files/" + data[1], AssetManager.ACCESS_RANDOM);
								
								OutputStream os = new FileOutputStream(pdf);
								
								byte[] buffer = new byte[is.available()];
								is.read(buffer);
		
								// copy the pdf from the assets to external storage
								os.write(buffer);
		
								is.close();
								os.close();
							}
		
							Intent target = new Intent(Intent.ACTION_VIEW);
							target.setDataAndType(Uri.fromFile(pdf), "application/pdf");
							target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							PackageManager pm = getPackageManager();
							// Asking the package manager first lets a missing PDF viewer show the
							// dialog instead of starting the intent; the ActivityNotFoundException
							// catch below shows the same dialog.
							List<ResolveInfo> list = pm.queryIntentActivities(target, 0);
		
							if (list.size() > 0) {
								startActivity(target);
							} else {
								showDialog(DIALOG_CANNOT_OPEN_PDF);
							}
						}
						catch(StorageException ex) {
							// The switch below has no case for DIALOG_STORAGE_ERROR, so this dialog appears only
							// if super.onCreateDialog builds it.
							showDialog(DIALOG_STORAGE_ERROR);
						}
						catch (ActivityNotFoundException e1) {
							showDialog(DIALOG_CANNOT_OPEN_PDF);
						}
						catch(Exception ex) {
						}
					}
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);

		// only create new dialog when the super class cannot create it
		if (dialog == null) {
			// Only DIALOG_CANNOT_OPEN_PDF is handled here; any other id the super class does not
			// build returns null.
			switch (id) {
			case DIALOG_CANNOT_OPEN_PDF:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.pdf_fail)
						.setPositiveButton(android.R.string.ok, null).create();
				break;
			}
		}

		return dialog;
	}

	
	/**
	 * Renders the title/file-name pairs. It holds the list passed in, not a copy, and inflates
	 * rows with the application context taken when it is built.
	 */
	private static class newStudentAdapter extends BaseAdapter {
		private ArrayList<Hashtable<String, String>> source;
		private LayoutInflater mInflater = LayoutInflater.from(CUHKMobileApp.GetContext());

		public newStudentAdapter(ArrayList<Hashtable<String, String>> source) {
			this.source = source;
		}

		@Override
		public int getCount() {
			return source.size();
		}

		@Override
		public Object getItem(int position) {
			return source.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, since entries have no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Hashtable<String, String> data = source.get(position);
			View container;
			
			// An entry with a "Name" key renders as a section header and gets no tag. Entries
			// built in onCreate carry only Title and FileName, so each one becomes a detail row.
			if(data.containsKey("Name")) {
				container = mInflater.inflate(R.layout.section_header, null);
				TextView tvHeader = (TextView)container.findViewById(R.id.tvSectionHeader);
				tvHeader.setText(data.get("Name"));
			}
			else {
				container = mInflater.inflate(R.layout.detail_list_layout, null);
				
				TextView tvDetailHeader = (TextView)container.findViewById(R.id.tvDetailHeader);
				// The detail layout's header line is hidden so that only the title shows.
				tvDetailHeader.setVisibility(View.GONE);
				
				TextView tvContent = (TextView)container.findViewById(R.id.tvDetailContent);
				tvContent.setText(data.get("Title"));
				tvContent.setTextSize(16);
				tvContent.setPadding(5, 5, 5, 5);
				// The click listener in onCreate depends on this order: index 0 is the title,
				// index 1 the file name.
				container.setTag(new String[]{data.get("Title"), data.get("FileName")});
				// Screen readers announce the title followed by the Button string.
				container.setContentDescription(data.get("Title") + " " + (CUHKMobileApp.GetContext().getString(R.string.Button)));
			}
			
			return container;
		}
	}
}
