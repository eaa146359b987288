/*
 * Lets the user search placemarks by text, or list the nodes matching a passed-in XPath, and
 * returns the chosen one to the caller. onCreate starts a background load when an xpath extra is
 * given; submitting the search box replaces mapData with the matches from
 * map_osm.loadPlacemarksByQuery, and Cancel clears both the box and the list. showLocationMenu
 * rebuilds the adapter from mapData each time, and a row tap returns a route id or a placemark
 * XPath with RESULT_OK and closes the screen. Results are flat: no children, headers or links are
 * followed here.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class mapsearch extends baseActivity
{
    /**
     * Optional query from the Intent; when it is empty nothing loads until the user searches.
     */
    protected String xPath;
    /**
     * Rows currently shown; replaced by each load or search and emptied by Cancel.
     */
    protected ArrayList<HashMap<String, Object>> mapData;
    protected LinearLayout llSearchBar;
    protected ListView lvLocationMenu;
    protected String title;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // to hide the title bar
        setContentView(R.layout.map_search);

        title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";
        xPath = getIntent().hasExtra("xpath") ? getIntent().getStringExtra("xpath") : "";

        lvLocationMenu = (ListView) findViewById(R.id.lvLocationMenu);

        mapData = new ArrayList<HashMap<String, Object>>();

        if (xPath.length() > 0)
        {
            new DataLoader().execute(xPath);
        }

        final EditText etSearch = (EditText) findViewById(R.id.etSearch);
        // Runs a search on any editor action and returns false, so the action is not consumed and
        // its default handling still happens.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int action, KeyEvent event)
            {
                searchLocation(v);

                return false;
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        // Cancel empties the search box, hides the keyboard and clears the list, redrawing it from
        // the now empty mapData.
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                etSearch.setText("");
                hideKeyboard(v.getWindowToken());
                mapData.clear();
                showLocationMenu();
            }
        });
    }


    /**
     * Loads the rows for an XPath in the background behind the loading dialog and shows them on
     * the UI thread.
     */
    private class DataLoader extends AsyncTask <String, Void, ArrayList<HashMap<String, Object>>>
    {
        @Override
        protected void onPreExecute()
        {
            try
            {
                showDialog(DIALOG_LOADING);
            }
            catch (Exception e)
            {
                Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
            }
        }


        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... keys)
        {
            String key = keys.length > 0 ? keys[0] : xPath;
            return loadMenu(key);
        }


        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result)
        {
            try
            {
                // The dialog is removed before the list is shown; a failure in either step is only
                // logged.
                removeDialog(DIALOG_LOADING);
                mapData = result;

                showLocationMenu();
            }
            catch (Exception e)
            {
                Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns one map per element matched by xPath, with type, uid, title and optional icon,
     * target and list; child elements are not read. This version does not wait for the map
     * document: if it is still null the exception is logged and an empty list is returned.
     */
    private ArrayList<HashMap<String, Object>> loadMenu(String xPath)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> subdata = new ArrayList<HashMap<String, Object>>();

        try
        {
            List eles = map_osm.mapDocument.selectNodes(xPath);

            for (Object node : eles)
            {
                Element ele = node instanceof Element ? (Element) node : null;

                if (ele != null)
                {
                    // a separate map for each matched element
                    data = new HashMap<String, Object>();

                    data.put("type", ele.getName());
                    data.put("uid", ele.attributeValue("uid"));
                    data.put("title", ele.attributeValue("title"));

                    if (ele.attributeValue("icon") != null)
                    {
                        data.put("icon", ele.attributeValue("icon"));
                    }

                    if (ele.attributeValue("target") != null)
                    {
                        data.put("target", ele.attributeValue("target"));
                    }

                    if (ele.attributeValue("list") != null)
                    {
                        data.put("list", ele.attributeValue("list"));
                    }

                    subdata.add(data);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
        }

        return subdata;
    }

    /**
     * Rebuilds the adapter from mapData, reattaches the tap listener and redraws; called after
     * each load, search and cancel.
     */
    private void showLocationMenu()
    {
        //start to show menu once menu xml is loaded
        try
        {
            llSearchBar = (LinearLayout) findViewById(R.id.llSearchBar);

            LocationMenuAdapter listAdapter = new LocationMenuAdapter(mapData);

            lvLocationMenu.setAdapter(listAdapter);

            lvLocationMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id)
                {
                    try
                    {
                        // The tag is the type/uid pair set in setEntryView; a row whose tag was
                        // never set throws here and the tap is only logged.
                        String[] tags = (String[]) view.getTag();
                        String type = tags[0];
                        String uid = tags[1];

                        Intent pData = new Intent();

                        if (type.equalsIgnoreCase("route"))
                        {
                            pData.putExtra("route", uid);
                        }
                        else
                        {
                            // Example: type group with uid g1 returns //placemark[contains(@group,
                            // 'g1')] for the caller to run; uid p7 of any other type returns
                            // //placemark[@uid='p7'].
                            pData.putExtra("xpath", ((type.equals("group")) ? String.format("//placemark[contains(@group, '%s')]", uid) : String.format("//placemark[@uid='%s']", uid)));
                        }

                        setResult(RESULT_OK, pData);
                        finish();
                    }
                    catch (Exception e)
                    {
                        Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
                    }
                }
            });

            // Forces the visible rows to redraw with the new adapter's views.
            lvLocationMenu.invalidateViews();
        }
        catch (Exception e)
        {
            Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * Prebuilds one view per result in the constructor and serves them by position, ignoring
     * recycled views.
     */
    private class LocationMenuAdapter extends BaseAdapter
    {
        private ArrayList<View> items;
        private LayoutInflater template;

        public LocationMenuAdapter(ArrayList<HashMap<String, Object>> data)
        {
            items = new ArrayList<View>();
            template = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (HashMap<String, Object> d : data)
            {
                View ev = setEntryView(d);
                items.add(ev);
            }
        }

        /**
         * Uses the same row layout as the menu screen, but the right icon is only a marker with no
         * click handler. An exception is logged and the partly filled view is still returned,
         * possibly without a tag.
         */
        protected View setEntryView(final HashMap<String, Object> data)
        {
            String type;

            // set data into the view
            View view = template.inflate(R.layout.map_item, null);

            try
            {
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                ImageView ivLeftIcon = (ImageView) view.findViewById(R.id.ivLeftIcon);
                ImageView ivRightIcon = (ImageView) view.findViewById(R.id.ivRightIcon);

                tvTitle.setText(data.containsKey("title") ? data.get("title").toString() : "");

                String icon = data.containsKey("icon") ? data.get("icon").toString() : null;
                if (icon != null && icon.length() > 0)
                {
                    // For example icon-atm.png becomes ic_map_atm, looked up as a drawable in this
                    // package.
                    icon = icon.replace("icon-", "ic_map_").replace(".png", "").replace("-", "_");
                    int res = getResources().getIdentifier(icon, "drawable", getPackageName());

                    ivLeftIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), res));
                }
                else
                {
                    ivLeftIcon.setVisibility(View.GONE);
                }

                type = data.containsKey("type") ? data.get("type").toString() : null;
                boolean hasLink = (type != null) && type.equals("link");
                // True only when list is present and equals true exactly.
                boolean isShuttleBusLocation = (data.containsKey("list") ? data.get("list").toString() : null) == null ? false : (data.get("list").toString()).equals("true");

                if (hasLink || isShuttleBusLocation)
                {
                    ivRightIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_more));
                }

                view.setTag(new String[] { type, (data.containsKey("uid")) ? data.get("uid").toString() : null });
            }
            catch (Exception e)
            {
                Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
            }

            return view;
        }

        @Override
        public int getCount() {return items.size();}

        @Override
        public Object getItem(int i) {return items.get(i);}

        @Override
        public long getItemId(int i) {return i;}

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {return items.get(i);}
    }

    /**
     * Empty text does nothing and keeps the current list; otherwise the keyboard hides, the query
     * results replace mapData and are shown, and a short toast appears when none match. This
     * search runs on the UI thread, not through DataLoader.
     */
    private void searchLocation(TextView v)
    {
        String key = v.getText().toString();

        if (key.length() > 0)
        {
            hideKeyboard(v.getWindowToken());
            mapData = map_osm.loadPlacemarksByQuery(key);
            showLocationMenu();

            if (mapData.size() == 0)
            {
                Toast.makeText(this, R.string.search_noresult, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
