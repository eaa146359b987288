/*
 * Lists course subjects fetched as JSON in the current language, sorted and indexed by first
 * letter for fast scrolling. The fetch runs off the UI thread and fills the shared elements list,
 * which onPostExecute hands to the adapter. Tapping a subject opens courselist with the first four
 * characters of the entry as the subject code. The search button opens courselist with the code
 * "NOCODE" and the trimmed search text.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.JSONfunctions;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class course extends Activity {
	/**
	 * Filled by the background task and then read by the adapter, the indexer and openDetails; the
	 * list view only gets an adapter after the fetch ends.
	 */
	ArrayList<String> elements;
	ListView myListView ;
	TextView textViewSearch;
	public String chineseTrad="zh-TW";
	public String parLang;
	public String parChineseTrad="TC";
	public String parEnglish="E";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.course);
		// Maps the app's language setting to the Lang query value: traditional Chinese gives "TC",
		// and any other setting gives "E".
		if(SettingsManager.GetSettingManager().GetLanguage().equals(chineseTrad))
		{
			parLang=parChineseTrad;
		}
		else
		{
			parLang=parEnglish;
		}
		// The subjects are fetched off the UI thread and listed when the fetch ends.
		new loadDataAsyncTask().execute();
	    
	    Button buttonSearch = (Button)findViewById(R.id.buttonSearch);
	    buttonSearch.setOnClickListener(SearchHandler );
	    textViewSearch = (TextView)findViewById(R.id.editTextSearch);
	}
	private class loadDataAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			elements=new ArrayList<String>();
			// The response is read as an object with one array under each capital letter, and each
			// array entry adds one "Code Name" string.
			JSONObject json = JSONfunctions.getJSONfromURL("http://app.example/Mobile/Course.php?Action=SubjectList&Lang=" + parLang);
			for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length(); i++)
			{
				String s;
				if (i == "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())
					s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(i);
				else
					s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(i, i + 1);
			
				try
				{
					// A letter missing from the response throws JSONException, which is logged;
					// the loop then goes on to the next letter.
					JSONArray jsonArrayT = json.getJSONArray(s);
					for(int j=0;j<jsonArrayT.length();j++)
					{
						JSONObject e = jsonArrayT.getJSONObject(j);
						elements.add(e.getString("Code")+" "+e.getString("Name"));
					}
				}
				catch(JSONException e)
				{
					Log.e("log_tag", "Error parsing data "+e.toString());
				}
			}
			// Sorting groups the entries by first letter, which the section index relies on.
			Collections.sort(elements);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
		    myListView = (ListView)findViewById(R.id.myListView);
		    myListView.setFastScrollEnabled(true);
		    MyIndexerAdapter adapter=new MyIndexerAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,elements);
		    myListView.setAdapter(adapter); 
		    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		            openDetails(position);
		        }
		       });
		}
	}
	private View.OnClickListener SearchHandler = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent i=new Intent(v.getContext(),courselist.class);
		    i.putExtra("subjectCode","NOCODE");
		    i.putExtra("searchText",textViewSearch.getText().toString().trim());
		    startActivity(i);
        }       
    };
	public void openDetails(int position) {
		   Intent i=new Intent(this,courselist.class);
		   // For example, the entry "ABCD Sample Subject" gives the subject code "ABCD".
		   i.putExtra("subjectCode",elements.get(position).substring(0, 4));
		   startActivity(i);
	}
	
	class MyIndexerAdapter<T> extends ArrayAdapter<T> implements SectionIndexer 
	{
	  HashMap<String, Integer> alphaIndexer;
	  String[] sections; 

	  public MyIndexerAdapter(Context context, int textViewResourceId,
	      List<T> objects)
	  {
	    super(context, textViewResourceId, objects);
	    alphaIndexer = new HashMap<String, Integer>();
	    // Going backwards means the last put for each letter is its smallest index, so each letter
	    // maps to its first row; with rows "A1", "A2", "B1", A maps to 0 and B maps to 2.
	    for(int j=elements.size()-1;j>=0;j--)
	    {
	    	String subjectName=elements.get(j);
	    	alphaIndexer.put(subjectName.substring(0,1), j);
	    }
	    
	    Iterator<String> it = alphaIndexer.keySet().iterator();
	    ArrayList<String> keyList = new ArrayList<String>();
	    while(it.hasNext())
	    {
	        keyList.add(it.next());
	    }
	    // The sorted first letters become the section labels, and getPositionForSection turns a
	    // label back into its first row through alphaIndexer.
	    Collections.sort(keyList); 


	    sections = new String[keyList.size()];
	    keyList.toArray(sections);

	  }

	  @Override
	  public int getPositionForSection(int section) {
	    String letter = sections[section];
	    return alphaIndexer.get(letter);
	  }

	  @Override
	  public int getSectionForPosition(int pos) {
	    Log.v("getSectionForPosition", "called");
	    return 0;
	  }

	  @Override
	  public Object[] getSections() {
	    return sections;
	  }

	}
}
