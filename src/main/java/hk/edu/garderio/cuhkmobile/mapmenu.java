/*
 * Shows one level of a location menu built from the shared map document and passes the user's pick
 * back to the screen that opened it. onCreate reads an XPath from the launching Intent and hands
 * it to a background task. That task walks the matched element and its children into a nested map
 * of type, uid, title and optional icon, target and list values, which the adapter flattens into
 * prebuilt rows tagged with type and uid. Tapping a row either opens a deeper copy of this screen,
 * the in-app browser or an outside URL, or returns a route or placemark XPath with RESULT_OK;
 * picks made in deeper copies are forwarded upward the same way.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class mapmenu extends baseActivity
{
    /**
     * Query selecting the menu node to show; empty when the Intent carries no xpath extra.
     */
    protected String xPath;
    /**
     * Nested menu tree from loadMenu, set on the UI thread in onPostExecute before the list is
     * built.
     */
    protected HashMap<String, Object> mapData;
    protected LinearLayout llSearchBar;
    protected ListView lvLocationMenu;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // to hide the title bar
        setContentView(R.layout.map_menu);

        xPath = getIntent().hasExtra("xpath") ? getIntent().getStringExtra("xpath") : "";

        lvLocationMenu = (ListView) findViewById(R.id.lvLocationMenu);

        // Loading runs off the UI thread because loadMenu can block until the map document exists.
        new DataLoader().execute(xPath);
    }

    /**
     * Relays a pick made in a child menu: the child's xpath or route extra is copied into this
     * screen's own result and this screen closes, so a choice several levels deep reaches the
     * first caller. A child that ends with any code other than RESULT_OK leaves this screen open.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent extras)
    {
        super.onActivityResult(reqCode, resCode, extras);

        if (resCode == RESULT_OK)
        {
            // The catch logs any failure here, such as a null extras Intent, and this screen then
            // stays open.
            try
            {
                Intent pData = new Intent();

                if (extras.hasExtra("xpath"))
                    pData.putExtra("xpath", extras.getStringExtra("xpath"));

                if (extras.hasExtra("route"))
                    pData.putExtra("route", extras.getStringExtra("route"));

                setResult(RESULT_OK, pData);

                finish();
            }
            catch (Exception e)
            {
                Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }


    /**
     * Shows the loading dialog, builds the menu tree in the background, then installs it and
     * removes the dialog on the UI thread.
     */
    private class DataLoader extends AsyncTask <String, Void, HashMap<String, Object>>
    {
        @Override
        protected void onPreExecute()
        {
            showDialog(DIALOG_LOADING);
        }


        @Override
        protected HashMap<String, Object> doInBackground(String... keys)
        {
            // Falls back to the field when execute is called with no argument.
            String key = keys.length > 0 ? keys[0] : xPath;
            return loadMenu(key);
        }


        @Override
        protected void onPostExecute(HashMap<String, Object> hashmap)
        {
            // mapData must be set before showLocationMenu, which reads it to build the adapter.
            mapData = hashmap;
            showLocationMenu();
            removeDialog(DIALOG_LOADING);
        }
    }


    /**
     * Builds a map for the node matched by xPath: its element name as type, uid and title, icon,
     * target and list only when present, and for non-route nodes a children list. When several
     * elements match, each writes into the same map, so the last one's values remain for the keys
     * it sets. Any exception is logged and whatever was filled so far is returned, possibly an
     * empty map.
     */
    private HashMap<String, Object> loadMenu(String xPath)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        try
        {
            // wait until map document is loaded
            while (map_osm.mapDocument == null)
                Thread.sleep(1000);

            // There is no timeout above: the wait ends only once the static document is set or the
            // thread is interrupted, which the catch logs.
            List eles = map_osm.mapDocument.selectNodes(xPath);

            for (Object node : eles)
            {
                // Non-element results such as attributes or text nodes are skipped.
                Element ele = node instanceof Element ? (Element) node : null;

                if (ele != null)
                {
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

                    // Routes are leaves: their child elements are not read as menu entries.
                    if (!ele.getName().equalsIgnoreCase("route"))
                    {

                        ArrayList<HashMap<String, Object>> subdata = new ArrayList<HashMap<String, Object>>();

                        Iterator eleChildren = ele.elementIterator();

                        while (eleChildren.hasNext())
                        {
                            Element ele1 = (Element) eleChildren.next();
                            // Missing type or expand attributes become empty strings, so the
                            // comparisons below never see null; the child's text is the uid to
                            // look up.
                            String type = ele1.attributeValue("type") != null ? ele1.attributeValue("type") : "";
                            String expand = ele1.attributeValue("expand") != null ? ele1.attributeValue("expand") : "";
                            String id = ele1.getText();

                            // Example: type group, expand true and text g1 adds every placemark
                            // map that loadPlacemarksByGroup returns for g1, flat into this list;
                            // type link with text L1 instead queries //link[@uid='L1'] and adds
                            // that single map.
                            if (type.equals("group") && expand.equals("true"))
                            {
                                subdata.addAll(map_osm.loadPlacemarksByGroup(id));
                            }
                            else
                            {
                                // A child whose uid matches nothing is left out.
                                HashMap<String, Object> child = loadMenu(String.format("//%s[@uid='%s']", type, id));
                                if (!child.isEmpty())
                                    subdata.add(child);
                            }
                        }

                        // children is stored only when non-empty, so readers test containsKey
                        // rather than the list size.
                        if (subdata.size() > 0)
                        {
                            data.put("children", subdata);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
        }

        return data;
    }


    /**
     * Replaces the list's adapter with one built from mapData and wires row taps. Row tags are
     * String arrays of type then uid; rows without a tag, such as headers, do nothing when tapped.
     */
    private void showLocationMenu()
    {
        //start to show menu once menu xml is loaded
        LocationMenuAdapter listAdapter = new LocationMenuAdapter(mapData);

        lvLocationMenu.setAdapter(listAdapter);

        lvLocationMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long rowId)
            {
                if (view.getTag() != null)
                {
                    String[] tags = (String[]) view.getTag();
                    String type = tags[0];
                    String id = tags[1];

                    // link and category rows open a further level through gotoLink, re-reading the
                    // node by its uid; this loadMenu call runs on the UI thread.
                    if (type.equals("link") || type.equals("category"))
                    {
                        HashMap<String, Object> subdata = loadMenu(String.format("//%s[@uid='%s']", type, id));
                        gotoLink(subdata);
                    }
                    else
                    {
                        Intent pData = new Intent();

                        if (type.equalsIgnoreCase("route"))
                        {
                            pData.putExtra("route", id);
                        }
                        else
                        {
                            // A group row returns every placemark whose group attribute contains
                            // the id, e.g. //placemark[contains(@group, 'g1')]; any other type
                            // returns the placemark with that uid.
                            pData.putExtra("xpath", ((type.equals("group")) ? String.format("//placemark[contains(@group, '%s')]", id) : String.format("//placemark[@uid='%s']", id)));
                        }

                        setResult(RESULT_OK, pData);
                        finish();
                    }

                }
            }
        });
    }

    /**
     * Builds every row view once in the constructor and returns the same view for each position,
     * ignoring the recycled view passed to getView.
     */
    private class LocationMenuAdapter extends BaseAdapter
    {
        private ArrayList<View> items;
        private LayoutInflater template;

        public LocationMenuAdapter(HashMap<String, Object> data)
        {
            items = new ArrayList<View>();
            template = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The node whose uid is building gets its own title as a header row first.
            if ("building".equals(data.get("uid")))
            {
                View hv = setHeaderView(data);
                items.add(hv);
            }

            // A node without children (or a query that matched nothing) gives an empty list.
            for (HashMap<String, Object> d : data.containsKey("children") ? (ArrayList<HashMap<String, Object>>) data.get("children") : new ArrayList<HashMap<String, Object>>())
            {
                // A category with children becomes a header followed by one row per child, one
                // level deep only; a childless category or any other node is a single row.
                if (d.get("type").toString().equals("category") && d.containsKey("children"))
                {
                    View hv = setHeaderView(d);
                    items.add(hv);

                    for (HashMap<String, Object> dd : (ArrayList<HashMap<String, Object>>) d.get("children"))
                    {
                        View ev = setEntryView(dd);
                        items.add(ev);
                    }
                }
                else
                {
                    View ev = setEntryView(d);
                    items.add(ev);
                }
            }
        }

        /**
         * Inflates a header row and sets its title; a missing title throws, is logged, and the row
         * is returned without text.
         */
        protected View setHeaderView(final HashMap<String, Object> data)
        {
            // set data into the view
            View view = template.inflate(R.layout.map_header, null);

            try
            {
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                tvTitle.setText(data.get("title").toString());
            }
            catch (Exception e)
            {
                Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
            }

            return view;
        }

        /**
         * Inflates one row with its title, an optional left icon and, for links or entries whose
         * list attribute is true, a right icon that opens the node's next level. The type/uid tag
         * set at the end is what onItemClick reads.
         */
        protected View setEntryView(final HashMap<String, Object> data)
        {
            // set data into the view
            View view = template.inflate(R.layout.map_item, null);

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ImageView ivLeftIcon = (ImageView) view.findViewById(R.id.ivLeftIcon);
            final ImageView ivRightIcon = (ImageView) view.findViewById(R.id.ivRightIcon);

            tvTitle.setText(data.containsKey("title") ? data.get("title").toString() : "");

            String icon = data.containsKey("icon") ? data.get("icon").toString() : null;
            if (icon != null && icon.length() > 0)
            {
                // Maps an icon file name to a drawable name, e.g. icon-bus-stop.png becomes
                // ic_map_bus-stop, then ic_map_bus_stop.
                icon = icon.replace("icon-", "ic_map_").replace(".png", "").replace("-", "_");
                // getIdentifier returns 0 when no drawable has that name.
                int res = getResources().getIdentifier(icon, "drawable", getPackageName());

                ivLeftIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), res));
            }
            else
            {
                ivLeftIcon.setVisibility(View.GONE);
            }

            final String type = data.containsKey("type") ? data.get("type").toString() : null;
            boolean hasLink = (type != null) && type.equals("link");
            // True only when list is present and equals true exactly.
            final boolean isShuttleBusLocation = (data.containsKey("list") ? data.get("list").toString() : null) == null ? false : (data.get("list").toString()).equals("true");

            if (hasLink || isShuttleBusLocation)
            {
                ivRightIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_more));

                ivRightIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.d("T", "TESTING");
                        // Re-queries the node by its type and uid, so the next level is built from
                        // the document rather than from this row's map.
                        HashMap<String, Object> subdata = loadMenu(String.format("//%s[@uid='%s']", type, data.get("uid").toString()));
                        gotoLink(subdata);
                    }
                });
            }

            // Either tag element can be null when the map lacks a type or uid key.
            view.setTag(new String[]{type, (data.containsKey("uid")) ? data.get("uid").toString() : null});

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
     * Opens the next step for a node map. target is read as a three-letter kind, one separator
     * character, then the value: cat:abc gives kind cat and value abc. Group and category nodes
     * and cat targets open a new mapmenu for result, so a later pick comes back through
     * onActivityResult; app:shuttle opens the shuttle URL, another app value does nothing;
     * anything else, including a node with no target, goes to the in-app browser.
     */
    private void gotoLink(HashMap<String, Object> map)
    {
        // uid, title and type must be present: a missing one throws here, and this method has no
        // catch.
        String id = map.get("uid").toString();
        String title = map.get("title").toString();
        String type = map.get("type").toString();
        String linkType = "";
        String linkTarget = "";
        if (map.get("target") != null)
        {
            linkType = map.get("target").toString().substring(0, 3);
            linkTarget = map.get("target").toString().substring(4);
        }

        if (type.equals("group") || (type.equals("category")))
        {
            Intent intent = new Intent(this, mapmenu.class);
            intent.putExtra("xpath", String.format("//category[@uid='%s']", id));
            startActivityForResult(intent, 0);
        }
        else if (linkType.equals("cat"))
        {
            // go to the sub-menus
            Intent intent = new Intent(this, mapmenu.class);
            intent.putExtra("xpath", String.format("//category[@uid='%s']", linkTarget));
            startActivityForResult(intent, 0);
        }
        else if (linkType.equals("app"))
        {
            // go to other developed module
            if (linkTarget.equals("shuttle"))
            {
                String lang = "";
                // Any language other than EN gives tc, which fills the format specifier in the
                // shuttle URL setting.
                if( GetApplicationLanguage() != Common.ApplicationLanguage.EN )
                {
                    lang = "tc";
                }

                String url = String.format(SettingsManager.GetSettingManager().GetShuttleURL() , lang);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
        else
        {
            redirectToURL(linkTarget, title);
        }
    }

    /**
     * Opens the in-app browser screen with the URL and title as extras; it is not started for a
     * result.
     */
    private void redirectToURL(String url, String title)
    {
        Intent intent = new Intent(this, webbrowser.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

}
