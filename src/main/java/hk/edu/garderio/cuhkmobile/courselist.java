package hk.edu.garderio.cuhkmobile;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the courses of one subject code, or keyword search results when the code is "NOCODE". Each
 * fetch rebuilds every row.
 */
public class courselist extends Activity {
 
	ListView listView1;
	public String parLang;
	public String chineseTrad = "zh-TW";	
	public String parChineseTrad = "TC";
	public String parEnglish = "E";
	
	TextView textViewSearch;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.course);
        
        //choose the request language basing on the settings
        String lang = SettingsManager.GetSettingManager().GetLanguage();
        // Only "zh-TW" selects Traditional Chinese ("TC"). Any other language setting requests
        // English ("E").
        if (lang.equals(chineseTrad))
        {
        	parLang = parChineseTrad;
        }
        else
        {
        	parLang = parEnglish;
        }
        
        
        Button buttonSearch = (Button)findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(SearchHandler);
        
        textViewSearch = (TextView)findViewById(R.id.editTextSearch);
        
        listView1 = (ListView) findViewById(R.id.myListView);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        //fetch the requesting course code
        CharSequence courseParam = getIntent().getCharSequenceExtra("subjectCode");
        
        // "NOCODE" marks a keyword search. The keyword then comes from the "searchText" extra, not
        // from the subject code.
        if (courseParam.toString().equals("NOCODE"))
        {
        	textViewSearch.setText(getIntent().getCharSequenceExtra("searchText").toString());//move the parsed keyword to the text field
        	String url = "http://itunes.garderio.edu.hk/CUHKMobile/Course.php?Action=SearchCourse&Value=" + Uri.encode(getIntent().getCharSequenceExtra("searchText").toString()) + "&Lang=" + parLang;
        	new loadDataAsyncTask().execute(url);
        	
        	tvTitle.setText(R.string.course_title);//replace the course code
        }
        else
        {
        	tvTitle.setText(getIntent().getCharSequenceExtra("subjectCode").toString());//replace the course code

        	String url = "http://itunes.garderio.edu.hk/CUHKMobile/Course.php?Action=CourseList&Value=" + getIntent().getCharSequenceExtra("subjectCode").toString() + "&Lang=" + parLang;
        	new loadDataAsyncTask().execute(url);
        }
        
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{
        		openDetails(position);
            }
        });
        
        
    }
    /**
     * position indexes courseID, which runs parallel to the arrays the current adapter was built
     * from.
     */
    public void openDetails(int position)
    {
        Toast.makeText(getBaseContext(),
          "You clicked on " 
            + courseID[position],  Toast.LENGTH_LONG).show();
    }
     
	String[] titles;
	String[] courseCode;
	String[] courseID;

	/**
	 * Fills titles, courseCode and courseID as parallel arrays: entry i of each comes from the
	 * i-th JSON object. On any exception all three become empty and the message is shown in a
	 * toast.
	 */
	void examineJSONFile(String url) {
		//remove the space in the string
		url = url.trim();				
		// Spaces left in the url are encoded, so "ENGG 1110" becomes "ENGG%201110". Keywords come
		// here already encoded.
		url = url.replace(" ", "%20");

		int i;

		try {
			URL textUrl = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) textUrl
					.openConnection();

			InputStreamReader isr = null;
			InputStream inputStream = urlConnection.getInputStream();
			isr = new InputStreamReader(inputStream);

			BufferedReader bufferedReader = new BufferedReader(isr);

			String line = null;
			line = bufferedReader.readLine();
			bufferedReader.close();
			urlConnection.disconnect();

			JSONArray jArray;

			// Only the first line of the response is parsed. A JSON array split over several lines
			// fails here and ends in the catch block.
			jArray = new JSONArray(line);

			titles = new String[jArray.length()];
			courseCode = new String[jArray.length()];
			courseID = new String[jArray.length()];

			for (i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				titles[i] = obj.getString("Name");
				courseCode[i] = obj.getString("CourseCode");
				courseID[i] = obj.getString("CourseID");
			}
		}

		catch (Exception ex) 	
		{// exception means network failure or invalid response
			// Empty arrays, not null, keep the adapter constructor and openDetails from failing
			// after a bad response.
			titles = new String[0];
			courseCode = new String[0];
			courseID = new String[0];
		
			// Falls back to the generic title, since the subject code shown may not match what was
			// requested. This runs on the fetch's background thread, so the screen is changed on
			// the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
					tvTitle.setText(R.string.course_title);

					CharSequence toastText = "No record returned! " + ex.getMessage();
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), toastText, duration);
					toast.show();
				}
			});
		}
	}

	/**
	 * Runs examineJSONFile off the UI thread, then lists its arrays, which by then hold this
	 * fetch's result or its empty failure result.
	 */
	private class loadDataAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... url) {
			examineJSONFile(url[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			listView1.setAdapter(new ListViewAdapter(titles, courseCode));
		}
	}

	/**
	 * Every row view is built up front, and getView returns the prebuilt view and ignores
	 * convertView. courseCodeData must be at least as long as courseData.
	 */
	public class ListViewAdapter extends BaseAdapter {
		 
        View[] itemViews;
 
        public ListViewAdapter(String [] courseData, String [] courseCodeData) {
 
            itemViews = new View[courseData.length];
 
            for (int i = 0; i < itemViews.length; i++) {
                itemViews[i] = makeItemView(courseData[i], courseCodeData[i]);
            }
        }
 
        @Override
        public int getCount() {
            return itemViews.length;
        }
 
        @Override
        public View getItem(int position) {
            return itemViews[position];
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        private View makeItemView(String strCourseData, String strCourseCodeData) {
 
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
        	// use the courseitem view as a template for the list entries
        	View itemView = inflater.inflate(R.layout.courseitem, null);
 
            // set the text for the header
            TextView txtTitle = (TextView) itemView.findViewById(R.id.itemTitle);
            txtTitle.setText(strCourseData);
 
            // set the text for the course code
            TextView txtCode = (TextView) itemView.findViewById(R.id.itemCode);
            txtCode.setText(strCourseCodeData);
             
            return itemView;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return itemViews[position];
        }
 
    }
	
    private View.OnClickListener SearchHandler = new View.OnClickListener() 
    {  	
    	@Override
    	public void onClick(View v) 
    	{ 
        	// The keyword is trimmed, then sent through the same request as a "NOCODE" search from
        	// the intent.
        	String url = "http://itunes.garderio.edu.hk/CUHKMobile/Course.php?Action=SearchCourse&Value=" + Uri.encode(textViewSearch.getText().toString().trim()) + "&Lang=" + parLang;

        	// The new adapter is set when the fetch ends, with this search or its empty failure
        	// result.
        	new loadDataAsyncTask().execute(url);
    	}
    };    
}
