/*
 * Shows one level of an open-day programme read from the local ODayProgramme XML file for the app
 * language, picking entries with the XPath handed in by the launching intent. A background task
 * groups the selected Event elements by their Program attribute into section headers, each
 * followed by de-duplicated rows, and the adapter inflates every row at once. Tapping an untimed
 * row starts another instance of this screen with a Faculty path and needInitial false. Tapping a
 * timed row opens ODayMap for its building code when the network is up. Paths containing
 * //Event[@BuildingCode= get no tap handling at all.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class ODayProgramme extends baseActivity {
	
	/**
	 * XPath run against the XML document; it also decides whether rows get building-code tags and
	 * whether taps are handled.
	 */
	private String xPath;
	private ListView lvProgramme;
	/**
	 * Read from the intent and defaulting to true; child screens pass false so the background task
	 * skips XMLManager.InitialXMLFile.
	 */
	private boolean needInitial;
	
	/**
	 * Loads and arranges rows off the UI thread; the result array carries the exception in slot 0
	 * or the row list in slot 1, never both.
	 */
	private class loadDataTask extends AsyncTask<Void, Void, Object[]>
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected Object[] doInBackground(Void... params) {
			Object[] result = new Object[] { null, null };

			try 
			{
				if (needInitial)
					XMLManager.InitialXMLFile("ODayProgramme", GetApplicationLanguage());
								
				// Nodes come back in document order, which fixes the order of sections and of rows
				// inside each section.
				List<?> events = XMLManager.GetXMLFile("ODayProgramme", GetApplicationLanguage()).selectNodes(xPath);
				
				ArrayList<Hashtable> data = new ArrayList<Hashtable>();
				// programs maps each program name to its rows; sections keeps the names in
				// first-seen order, since Hashtable keeps none.
				Hashtable<String, ArrayList<Hashtable<String, String>>> programs = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
				ArrayList<String> sections = new ArrayList<String>();
				boolean flag;
				for (int i = 0; i < events.size(); i++)
				{
					Element event = (Element) events.get(i);
					Hashtable<String, String> eventContent = new Hashtable<String, String>();
					// Literal backslash-n pairs in the attribute become real line breaks; Location
					// and Program get the same treatment.
					eventContent.put("Name", event.attributeValue("Name").replace("\\n", "\n"));
					// XPath position of the entry, which a faculty row opens
					eventContent.put("Index", String.valueOf(i + 1));
					
					// Only entries with a Time attribute carry Time, Location and BuildingCode;
					// setView and the duplicate check rely on those keys being absent otherwise.
					if (event.attribute("Time") != null)
					{
						eventContent.put("Time", event.attributeValue("Time"));
						eventContent.put("Location", event.attributeValue("Location").replace("\\n", "\n"));
						eventContent.put("BuildingCode", event.attributeValue("BuildingCode"));
					}
					
					// Entries with a missing or empty Program fall into the Oops group, which is
					// listed without a header.
					String programName = "Oops";
					if (event.attributeValue("Program") != null && event.attributeValue("Program").length() != 0)
						programName = event.attributeValue("Program").replace("\\n", "\n");
					
					ArrayList<Hashtable<String, String>> record = programs.get(programName);
					// The first sighting of a program fixes its place among the sections.
					if (record == null)
					{
						record = new ArrayList<Hashtable<String, String>>();
						sections.add(programName);
					}
					
					// Skip events already listed under this program
					flag = true;
					for (Hashtable<String, String> e : record)
					{
						// Duplicates are matched on Name, Time and Location together; untimed entries have
						// neither Time nor Location.
						if (e.get("Name").equals(eventContent.get("Name")) && Objects.equals(e.get("Time"), eventContent.get("Time")) && Objects.equals(e.get("Location"), eventContent.get("Location")))
						{
							flag = false;
							break;
						}
					}
					
					if (flag)
						record.add(eventContent);
					
					// Stores a new list in the map; for a known program it puts back the same
					// list.
					programs.put(programName, record);
				}
				
				// Flattens the groups into one list: a header for each program (none for a name
				// equal to Oops, ignoring case), then that program's rows. For example events
				// A(P1), B(no program), C(P1) give [P1 header, A, C, B].
				for (String program : sections)
				{
					if (!program.equalsIgnoreCase("Oops"))
					{
						Hashtable<String, String> sectionData = new Hashtable<String, String>();
						sectionData.put("SectionName", program);
						data.add(sectionData);
					}
					
					for (Hashtable<String, String> h : programs.get(program))
						data.add(h);
				}
				
				result[1] = data;
			} 
			catch (Exception ex)
			{
				result[0] = ex;
				Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Loading dialog
			showDialog(DIALOG_LOADING);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object[] result)
		{
			removeDialog(DIALOG_LOADING);
			
			if (result[0] != null)
				// Error dialog
				showDialog(DIALOG_STORAGE_ERROR);
			else
			{
				ArrayList<Hashtable<String, String>> data = (ArrayList<Hashtable<String, String>>) result[1];
				// An empty result still gets an empty adapter after the toast.
				if (data.size() == 0)
				{
					Toast.makeText(ODayProgramme.this, R.string.search_noresult, Toast.LENGTH_SHORT).show();
				}
				
				lvProgramme.setAdapter(new programmeAdapter(data));
				
				// Check if there is a sub list to view
				if (xPath.indexOf("//Event[@BuildingCode=") == -1)
				{
					lvProgramme.setOnItemClickListener(new ListView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3)
						{
							// Section headers have no more icon, so taps on them do nothing.
							if (v.findViewById(R.id.ivProgrammeMore) != null)
							{
								// setView hides this icon only on timed rows, so a visible icon
								// marks an untimed row.
								if (v.findViewById(R.id.ivProgrammeMore).getVisibility() == View.VISIBLE) // For [More]
								{
									TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
									
									Intent intent = new Intent(ODayProgramme.this, ODayProgramme.class);
									intent.putExtra("title", tvTitle.getText().toString());
									// The row's tag is its Faculty's XPath position, which
									// stays right when a duplicate row was skipped.
									intent.putExtra("xPath", String.format("/ODay/Faculty[%s]/Event", v.getTag()));
									// The child screen reads the XML file without the
									// InitialXMLFile step.
									intent.putExtra("needInitial", false);
									
									startActivity(intent);
								}
								else
								{
									// Show the program in the map activity
									String buildingCode = v.getTag().toString();
									
									// Taps while offline, or on rows with an empty building code,
									// are ignored.
									if (NetworkManager.hasNetworkConnection() && buildingCode.length() > 0)
									{
										Intent intent = new Intent(ODayProgramme.this, ODayMap.class);
										intent.putExtra("BuildingCode", buildingCode);
										
										startActivity(intent);
									}
								}
							}
						}})
					;
				}
			}
		}
	}
	
	/**
	 * Builds every row view up front and returns the stored view from getView, ignoring
	 * convertView; positions follow the order of the list passed in.
	 */
	private class programmeAdapter extends BaseAdapter
	{
		private View[] items;
		
		public programmeAdapter(ArrayList<Hashtable<String, String>> items)
		{
			this.items = new View[items.size()];
			
			for (int i = 0; i < this.items.length; i++)
			{
				this.items[i] = this.setView(items.get(i));
			}
		}
		
		/**
		 * Picks the layout by key: a SectionName entry becomes a header, and anything else becomes
		 * a programme row.
		 */
		private View setView(Hashtable<String, String> data)
		{
			if (data.containsKey("SectionName"))
			{
				View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.section_header, null);
				TextView tvSectionHeader = (TextView) v.findViewById(R.id.tvSectionHeader);
				tvSectionHeader.setText(data.get("SectionName"));
				
				return v;
			}
			else
			{
				View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oday_programme_row, null);
				TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
				TextView tvPlace = (TextView) v.findViewById(R.id.tvPlace);
				ImageView iv = (ImageView) v.findViewById(R.id.ivProgrammeMore);
				
				tvTitle.setText(data.get("Name"));
				
				// Entries without a time have no time and place
				if (!data.containsKey("Time"))
				{
					tvTime.setVisibility(View.GONE);
					tvPlace.setVisibility(View.GONE);
					// Untimed rows carry their 1-based Index, which the tap handler puts into the
					// Faculty path.
					v.setTag(data.get("Index"));
				}
				else // For the program
				{
					// Hiding the icon is what tells the tap handler that this row opens the map.
					iv.setVisibility(View.GONE);
					
					tvTime.setText(data.get("Time"));
					tvPlace.setText(data.get("Location"));
					
					// Tag the row with its building code for /ODay paths
					if (xPath.indexOf("/ODay") != -1)
						v.setTag(data.get("BuildingCode"));
					
				}
								
				return v;
			}
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int index) {
			return items[index];
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View arg1, ViewGroup arg2) {
			return items[index];
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.oday_programme);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
		// Set the header
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getIntent().getCharSequenceExtra("title"));
		
		// The intent must carry an xPath extra; the title extra sets the header for each level.
		xPath = getIntent().getCharSequenceExtra("xPath").toString();
		needInitial = getIntent().getBooleanExtra("needInitial", true);
		lvProgramme = (ListView) findViewById(R.id.lvODayProgramme);
		
		loadDataTask task = new loadDataTask();
		task.execute();
	} 

}
