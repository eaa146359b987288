/*
 * Shows one level of a contact directory read from the "Contact" XML document, choosing the nodes
 * with the XPath passed in the launching intent. A background task selects the nodes, and an
 * adapter builds one prebuilt row per node. Tapping a row whose tag is empty starts a new instance
 * of this activity with an XPath narrowed to that entry's Unit children. Tapping any other row
 * stores the name and number in dialDept and dialNumber, then shows a confirmation dialog that
 * places the call. A search starts a new instance with a case-insensitive XPath over Unit names.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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

import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.util.List;

import org.dom4j.Element;

public class contact extends baseActivity
{
	/**
	 * The XPath from the launching intent, evaluated against the "Contact" document; a drill-down
	 * tap also uses it as the prefix of the child path.
	 */
	private String xPath;
	private ListView lvContact;
	
	/**
	 * These ids must not collide with DIALOG_LOADING and DIALOG_STORAGE_ERROR.
	 */
	private static final int DIALOG_CONFIRM_DIAL	= 0;
	private static final int DIALOG_DIAL_FAIL		= 1;
	
	/**
	 * Set by the item click just before the confirmation dialog is shown, and read by that
	 * dialog's message and by dialNumber(), so they always describe the last unit tapped.
	 */
	private String dialDept;
	private String dialNumber;		
	

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact);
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
						// The search key of the soft keyboard gives no event; a hardware enter gives a
						// key-down and a key-up, and only the key-down searches.
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
							searchContact(v);
						}
						return false;
					}
        });
		//for disappearing keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
		// Initial UI
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getCharSequenceExtra("title"));
        // Both launches made in this file put an xPath extra; the launch that opens the top level
        // must do so too.
        xPath = getIntent().getCharSequenceExtra("xPath").toString();
		
        lvContact = (ListView) findViewById(R.id.lvContact);
        
        // Started only after xPath is assigned, because doInBackground reads it.
        new loadDataTask().execute();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	((EditText) findViewById(R.id.etSearch)).setText("");
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // The base class builds its own dialogs; only when it returns null are this class's ids
        // handled here.
        Dialog dialog = super.onCreateDialog(id);
        
        if (dialog == null)
        {
        	switch (id)
        	{
			case DIALOG_CONFIRM_DIAL:
				// The message is fixed when the dialog is created. Each unit tap removes the
				// dialog before showing it, so that showDialog rebuilds it with the current dialDept.
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(String.format(getString(R.string.contact_diag_msg), dialDept))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which)						
					{
						// Call the number
						dialNumber();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)
					{
						// Removing the dialog, rather than only dismissing it, discards it so the
						// next showDialog builds a fresh one.
						removeDialog(DIALOG_CONFIRM_DIAL);
					}
				})
				.create();
				
				break;
				
			case DIALOG_DIAL_FAIL:
				// The failure message never changes, so this dialog can be built once and reused.
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.dail_fail))
				.setPositiveButton(android.R.string.ok, null)
				.create();
			
				break;
        	}
        }
        
        return dialog;
    }
    
    /**
     * Dial the contact number
     */
    private void dialNumber()
    {
    	try
    	{
    		// ACTION_CALL places the call directly with the stored number; if no activity can
    		// handle the intent, the failure dialog is shown instead.
    		Intent myIntent = new Intent(Intent.ACTION_CALL);
            myIntent.setData(Uri.parse("tel:" + dialNumber)); 
            startActivity(myIntent);
    	}
    	catch (ActivityNotFoundException af)
    	{
    		showDialog(DIALOG_DIAL_FAIL);
    	}
    }
    
    private class loadDataTask extends AsyncTask<Void, Void, Object[]>
    {
		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_LOADING);
		}
		
		@Override
		protected Object[] doInBackground(Void... params)
		{
			Object[] result = {null, null};

			try
			{
				// Only the top-level path initialises the file; deeper levels and search results
				// reuse the document already loaded for the current language.
				if (xPath.equals("/ContactDirectory/Category"))		//Level 1 where categories shows
					XMLManager.InitialXMLFile("Contact", GetApplicationLanguage());		//Download the XML file first before opening
				
				List xmlNodes = XMLManager.GetXMLFile("Contact", GetApplicationLanguage()).selectNodes(xPath);	
				
				// On success result[0] stays null; on any exception result[1] stays null and
				// result[0] holds the exception.
				result[1] = xmlNodes;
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
			
			// A non-null result[0] marks a failure, and onPostExecute shows the storage error.
			if (result[0] != null)		
				showDialog(DIALOG_STORAGE_ERROR);
			else
			{
				List<Element> xmlNodes = (List<Element>) result[1];
				
				// An empty result still gets an empty adapter after the toast, so the list is
				// cleared.
				if  (xmlNodes.size() == 0)
					Toast.makeText(contact.this, R.string.search_noresult, Toast.LENGTH_SHORT).show();

				lvContact.setAdapter(new contactAdapter(xmlNodes));
				lvContact.setOnItemClickListener(new ListView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						TextView tvContactDept = (TextView) view.findViewById(R.id.tvContactDept);
						
						String strContactDept = tvContactDept.getText().toString();
						String strLinkTo = view.getTag().toString();
						
						// An empty tag means the node had no diallink attribute. For example, from
						// "/ContactDirectory/Category", tapping "Finance" opens the path
						// /ContactDirectory/Category[@name="Finance"]/Unit.
						if (strLinkTo.length() == 0)	// This dept contains level.
						{
							// Link to the department contact
							Intent myIntent = new Intent(contact.this, contact.class);
						    myIntent.putExtra("title", strContactDept);
							Log.d("Dept",strContactDept);
						    myIntent.putExtra("xPath", xPath + "[@name=\"" + strContactDept + "\"]/Unit");
						    
						    startActivity(myIntent);
						}
						else
						{
							// Assigned before showDialog, because the dialog reads dialDept when
							// it is created and dialNumber() reads dialNumber when the user
							// confirms.
							dialDept = strContactDept;
							dialNumber = strLinkTo;
							
							// Show confirmation dialog
							removeDialog(DIALOG_CONFIRM_DIAL);
							showDialog(DIALOG_CONFIRM_DIAL);
						}
					}
				});
			}
		}
    }
    
    /**
     * Class contactAdapter. 
     */
    private class contactAdapter extends BaseAdapter
    {
    	private View[] items;
    	    	
    	public contactAdapter(List<Element> xmlNodes)
    	{
    		// Every row view is inflated up front; getView returns the prebuilt view and ignores
    		// convertView.
    		items = new View[xmlNodes.size()];
    		
    		for (int i = 0; i < items.length; i++)
    			items[i] = setView(xmlNodes.get(i));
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
    	
    	private View setView(Element xmlNode) 
    	{
    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		//Generate a row based on the contactrow layout
    		View row = inflater.inflate(R.layout.contactrow, null);
    		
    		TextView tvContactDept = (TextView) row.findViewById(R.id.tvContactDept);
    		TextView tvContactPhone = (TextView) row.findViewById(R.id.tvContactPhone);
    		ImageView ivContactMore = (ImageView) row.findViewById(R.id.ivContactMore);
    		ImageView ivContactPhoneIcon = (ImageView) row.findViewById(R.id.ivContactPhoneIcon);
    		
    		String strUnitName = xmlNode.attributeValue("name");
    		// The defaults make a missing tel or diallink attribute an empty string rather than
    		// null, so the tag and phone text are never null.
    		String strPhoneNo = xmlNode.attributeValue("tel", "");
    		String strLinkTo = xmlNode.attributeValue("diallink", "");
    		
    		tvContactDept.setText(strUnitName);
    		 
			String contentDescription = strUnitName + " ";
    		
    		//If this node still has sub units => go next level.
    		if (xmlNode.elementIterator().hasNext())  
    		{
    			ivContactPhoneIcon.setVisibility(View.GONE);
    			tvContactPhone.setVisibility(View.GONE);
    			ivContactMore.setVisibility(View.VISIBLE);
    			contentDescription += getString(R.string.Button);
    		}
    		else  //If no child nodes => show phone no.
    		{
    			// Adjust layout align
    			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvContactDept.getLayoutParams();
    			// Placing the name to the left of the phone icon keeps a long name from
    			// overlapping the number on leaf rows.
    			params.addRule(RelativeLayout.LEFT_OF, R.id.ivContactPhoneIcon);
    			tvContactDept.setLayoutParams(params);
    			//Set phone no. visible 
    			ivContactPhoneIcon.setVisibility(View.VISIBLE);
    			tvContactPhone.setVisibility(View.VISIBLE);
    			tvContactPhone.setText(strPhoneNo);
    			ivContactMore.setVisibility(View.GONE);
    			contentDescription += strPhoneNo + " " + getString(R.string.contact_click_to_dail);
    		}
    		
    		// Read by accessibility services: it holds the name, then either the button label or
    		// the phone number with a tap-to-dial hint.
    		row.setContentDescription(contentDescription);
    		
    		// The click handler reads this tag to choose between drilling down and dialling.
    		row.setTag(strLinkTo);
    		
    		return row;
    	}
    }
    
    /**
     * Search contact. This function is called when user press enter in search contact bar.
     */
    private void searchContact(TextView v)
    {
    	String keyword = v.getText().toString();
    	
    	if (keyword.length() > 0)
    	{
    		hideKeyboard(v.getWindowToken());
    		
    		Intent myIntent = new Intent(this, contact.class);
		    myIntent.putExtra("title", keyword);
		    // Only ASCII capitals are folded to lower case. For example, the keyword "O'Hara"
		    // becomes "o'hara", which the literal helper turns into concat('o', "'", 'hara').
		    myIntent.putExtra("xPath", String.format("//Unit[contains(translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), %s)]", toXPathLiteral(keyword.toLowerCase())));
		    startActivity(myIntent);
    	}

    }
    
    /**
     * Quote a value as an XPath string literal, using concat() when it contains apostrophes.
     */
    private static String toXPathLiteral(String value)
    {
    	// A value with no apostrophe is just wrapped in single quotes, so "abc" becomes 'abc'.
    	if (value.indexOf('\'') < 0)
    		return "'" + value + "'";
    	// Each apostrophe closes the current single-quoted piece, inserts a double-quoted
    	// apostrophe, and opens a new piece; "a'b" becomes concat('a', "'", 'b').
    	return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }
}
