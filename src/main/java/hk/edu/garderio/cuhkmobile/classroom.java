package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.edu.garderio.cuhkmobile.util.LanguageManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Lists one level of the Classroom XML: level 1 is regions, level 2 is buildings and level 3 is
 * rooms. Tapping a branch row opens another instance one level deeper, passing the title, xPath
 * and level extras.
 */
public class classroom extends baseActivity
{
	private String xPath;
	private int level;
	private ListView lvClassroom;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.classroom);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

        // Listener for clear button
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clear search bar
				((EditText) findViewById(R.id.etSearch)).setText("");
				hideKeyboard(v.getWindowToken());
			}
        });
        
		EditText etSearch = (EditText) findViewById(R.id.etSearch);
		
		// Listener for search bar
		etSearch.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The enter key delivers a key-down and a key-up KeyEvent, and only the
						// key-down searches; soft-keyboard IME actions pass a null event and search
						// too. Returning false keeps the view's default handling.
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
							searchClassroom(v);		
						}
						return false;
					}
        });
		
		//Do not show the keyboard when app starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
		
		// Initial UI
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getCharSequenceExtra("title"));
        // The xPath extra must be present, because calling toString on a missing extra throws. A
        // missing level extra defaults to 0, which matches none of the cases in doInBackground.
        xPath = getIntent().getCharSequenceExtra("xPath").toString();
        level = getIntent().getIntExtra("level", 0);
        
        lvClassroom = (ListView) findViewById(R.id.lvClassroom);
        
        new loadDataTask().execute();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	((EditText) findViewById(R.id.etSearch)).setText("");
    }
    
    private class loadDataTask extends AsyncTask<Void, Void, Object[]>
    {
		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_LOADING);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object[] doInBackground(Void... params)
		{
			// Slot 0 holds a thrown exception and slot 1 the row list. onPostExecute checks slot 0
			// first, so slot 1 is only read after a successful load.
			Object[] result = {null, null};

			try
			{
				// Only the top level calls InitialXMLFile. Deeper levels and searches (sent as
				// level 3) read the file as the first screen left it.
				if (level == 1)
				{
					XMLManager.InitialXMLFile("Classroom", GetApplicationLanguage());
				}
				
				List xmlNodes = XMLManager.GetXMLFile("Classroom", GetApplicationLanguage()).selectNodes(xPath);	
				
				
			    //Map each classroom as a row
				ArrayList<Hashtable<String,String>> ClassroomData = new ArrayList<Hashtable<String,String>>();
				
				for (int i = 0; i < xmlNodes.size(); i ++)
				{
					Element node = (Element) xmlNodes.get(i);
					Hashtable<String,String> Row = new Hashtable<String,String>();
			    
				    //For all levels, store the name
				    switch(level)
				    {
						case 1:		//Site level 
							Row.put("Name", node.attributeValue("name"));
		        			// For example, a region named North gives the query
		        			// //Region[@name='North']/Room.
		        			Row.put("xPath", String.format("//Region[@name='%s']/Room", node.attributeValue("name")));
		        			break;
						case 2:		//Building level
							Row.put("Name", node.attributeValue("building"));
		        			// The nodes here are rooms, so each row's xPath selects every Room
		        			// sharing that building code. The duplicate check below collapses them
		        			// into one row per building.
		        			Row.put("xPath", String.format("//Room[@buildingcode='%s']", node.attributeValue("buildingcode")));
							break;
						case 3: 	//Classroom level
							Row.put("Name", node.attributeValue("name"));
		        			// An empty xPath marks a leaf row. setView then shows the floor
		        			// instead of the more arrow and tags the row with the building code.
		        			Row.put("xPath", "");
		        			Row.put("Floor", node.attributeValue("floor"));
		        			Row.put("BuildingCode", node.attributeValue("buildingcode"));
		        			break;
				    }
				    
				    
				    //Insert the site to the list if site has not been listed yet (rooms at level 3 are all listed)
				    if (ClassroomData.size() != 0 && level != 3)
				    {
				    	boolean flag = true;
				    	
				    	Iterator<Hashtable<String,String>> it = ClassroomData.iterator();
				    	while (it.hasNext())
				    	{	
				    		if (it.next().get("Name").equalsIgnoreCase(Row.get("Name")))
				    		{
				    			flag = false;	//Site has been listed, not to insert
				    			break;
				    		}   
				    	}
				    	
				    	if (flag)	ClassroomData.add(Row);
				    }
				  
				    //If first data in list, add it directly
				    else	ClassroomData.add(Row);
				}
			    
				result[1] = ClassroomData;
			}
			catch (Exception ex)
			{
				result[0] = ex;
				Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
			}
			
			return result;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object[] result)
		{
			removeDialog(DIALOG_LOADING);	
			
			if (result[0] != null)		
				showDialog(DIALOG_STORAGE_ERROR);
			else
			{
				ArrayList<Hashtable<String,String>> ClassroomData = (ArrayList<Hashtable<String,String>>)result[1];
				
				if  (ClassroomData.size() == 0)
					Toast.makeText(classroom.this, R.string.search_noresult, Toast.LENGTH_SHORT).show();
				
				// The adapter is set even when there are no rows, so an empty result shows an
				// empty list after the toast.
				lvClassroom.setAdapter(new classroomAdapter(ClassroomData));
				lvClassroom.setOnItemClickListener(new ListView.OnItemClickListener() 
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						// The tag is the next level's xPath for branch rows, or the building code
						// for leaf rows, as set in setView.
						String clickedXPath = view.getTag().toString();
						
						//If contact is not the bottom level (contact phone is visible is bottom level)
						if (view.findViewById(R.id.tvContactPhone).getVisibility() == View.GONE)
						{
							//Get the name clicked (dept name)
							TextView tvContactDept = (TextView) view.findViewById(R.id.tvContactDept);
							
						    Intent myIntent = new Intent(classroom.this, classroom.class);
						    myIntent.putExtra("title", (level == -1) ? tvContactDept.getTag().toString() : tvContactDept.getText().toString());
						    myIntent.putExtra("xPath", clickedXPath);
						    // For example, a tap on the region list (level 1) opens the building
						    // list (level 2).
						    myIntent.putExtra("level", (level == -1) ? 3 : level + 1);
						    startActivity(myIntent);
						}
						else
						{						
							// Without a network connection, a tap on a leaf row does nothing.
							if(NetworkManager.hasNetworkConnection())
							{
								Intent intent = new Intent(classroom.this, map_osm.class);
						    	intent.putExtra("title", LanguageManager.getLanguageManager().getLocalizedString(R.string.map_title));
						    	intent.putExtra("BuildingCode", clickedXPath);
						    	startActivity(intent);
							}
						}
					}
				});
			}
		}
    }
    
    //Adapter class of class classroom
    private class classroomAdapter extends BaseAdapter
    {
    	/**
    	 * Every row is inflated in the constructor and getView ignores convertView, so memory
    	 * grows with the row count.
    	 */
    	private View[] items;						//Save each row as an array item
    	
    	public classroomAdapter(ArrayList<Hashtable<String,String>> rowData)                                      //Constructor of classroomAdapter
    	{
    		items = new View[rowData.size()];                    //Load all rows' data into array items       
    		
    		for (int i = 0; i < items.length; i++)
    			items[i] = setView(rowData.get(i));
    	}
    	
    	@Override
    	public int getCount() 
    	{
			return items.length;
    	}

    	@Override
    	public Object getItem(int position) 
    	{
    		return items[position];
    	}

    	@Override
    	public long getItemId(int position) 
    	{
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		return items[position];
    	}
    	
	    /**
	     * Function to build a list row from the hashtable data
	     *  - rows with an xPath link to the next level and show the more button
	     *  - otherwise, show the floor and hide the more button
	     **/
    	private View setView(Hashtable<String,String> rowData) 
    	{
    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View row = inflater.inflate(R.layout.contactrow, null);
    		
    		TextView tvContactDept = (TextView) row.findViewById(R.id.tvContactDept);
    		TextView tvContactPhone = (TextView) row.findViewById(R.id.tvContactPhone);
    		ImageView ivContactMore = (ImageView) row.findViewById(R.id.ivContactMore);
    		ImageView ivContactPhoneIcon = (ImageView) row.findViewById(R.id.ivContactPhoneIcon);
    		
    		ivContactPhoneIcon.setVisibility(View.GONE);
    		
    		tvContactDept.setText(rowData.get("Name"));
    		String strFloor = rowData.get("Floor");
    		String buildingCode = rowData.get("BuildingCode");
    		String xPath = rowData.get("xPath");
    		
    		// Rows built for levels 1 to 3 always carry an xPath key, empty for rooms.
    		if (xPath.length() > 0)
    		{
    			tvContactPhone.setVisibility(View.GONE);
    			ivContactMore.setVisibility(View.VISIBLE);
    			row.setTag(xPath);
    
    			if (level == -1)
    				tvContactDept.setTag(rowData.get("Building"));
    			return row;
    		}
    		else		//Bottom level is classroom level, show floor instead and hide more button
    		{
    			//adjust layout align
    			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvContactDept.getLayoutParams();
    			params.addRule(RelativeLayout.LEFT_OF, R.id.tvContactPhone);
    			tvContactDept.setLayoutParams(params);
    			//adjust layout size
    			params = (RelativeLayout.LayoutParams) tvContactPhone.getLayoutParams();
    			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    			// This margin is in pixels, not dp.
    			params.leftMargin = 5;
    			tvContactPhone.setLayoutParams(params);
    			
    			tvContactPhone.setVisibility(View.VISIBLE);
    			// For example, floor "3" is shown as "3/F".
    			tvContactPhone.setText(String.format("%s/F", strFloor));
    			ivContactMore.setVisibility(View.GONE);
    			row.setTag(buildingCode);
    			return row;
    		}
    	}
    }
    
    /**
     * Search classroom. This function is called when user press enter in search classroom bar.
     */
    private void searchClassroom(TextView v)
    {
    	String keyword = v.getText().toString();
    	
    	if (keyword.length() > 0)
    	{
    		hideKeyboard(v.getWindowToken());
    		
    		// The keyword is lowercased to match the translate() calls, which lowercase only A to
    		// Z. Matching is therefore case-insensitive for ASCII letters only.
    		String literal = toXPathLiteral(keyword.toLowerCase());
    		Intent myIntent = new Intent(this, classroom.class);
		    myIntent.putExtra("title", keyword);
		    myIntent.putExtra("level", 3);
		    // This is a union of rooms matching by name and rooms matching by code. A room
		    // matching both appears once, since the union is a node set. Level 3 makes the results
		    // show as room rows.
		    myIntent.putExtra("xPath", String.format("//Room[contains(translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), %s)] | " +
		    				 "//Room[contains(translate(@code, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), %s)]", literal, literal));
		    startActivity(myIntent);
    	}
    }
    
    /**
     * Quote a value as an XPath string literal, using concat() when it contains apostrophes.
     */
    private static String toXPathLiteral(String value)
    {
    	// XPath 1.0 string literals have no escape character, so apostrophes are split out. For
    	// example, o'neil becomes concat('o', "'", 'neil').
    	if (value.indexOf('\'') < 0)
    		return "'" + value + "'";
    	return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }
}
