/*
 * Lists the shuttle bus departures in the hour after a chosen time, grouped by bus route, for
 * today's kind of day. On create, a background task loads the transport and dates XML files and
 * classifies today as holiday or not and teaching day or not. When that succeeds, showRoute
 * queries the transport file with those flags and the time in mTime and fills the list. Picking
 * another time reruns showRoute. Tapping a departure opens its schedule, or, with a route id,
 * offers map or schedule using the tapped row's values kept in fields.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import hk.edu.garderio.cuhkmobile.exception.StorageException;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.DateTimeManager;
import hk.edu.garderio.cuhkmobile.util.LanguageManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class bus extends baseActivity
{
    private ListView mShuttleList;
    private TextView mTime;
    /**
     * Day-type flags written by initialDataSource on the background thread and read by showRoute
     * once loading has finished.
     */
    private boolean isHoliday = true;
    private boolean isTeachingDay = false;
    private Button mShowReminderButton;
    private Button mAdverseWeatherButton;
    
    /**
     * Copied from the tag of the last tapped departure row and read later by the option dialog,
     * openSchedule and showOnMap.
     */
    private String link;
    private String routeID;
    private boolean hasData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bus);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mShuttleList = (ListView) findViewById(R.id.lvShuttle);
        
        mTime = (TextView) findViewById(R.id.tvShuttleTime);
        mTime.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showDialog(DIALOG_SELECT_TIME);
            }

        });
        Calendar today = Calendar.getInstance();
        // Starts at the current time as zero-padded "HH:mm", e.g. 9:05 becomes "09:05"; showRoute
        // and the time picker both parse this text, so it must keep exactly that format.
        mTime.setText(padding(today.get(Calendar.HOUR_OF_DAY)) + ":" + padding(today.get(Calendar.MINUTE)));
        
        mShowReminderButton = (Button)findViewById(R.id.btnShuttleWarmReminder);
        mShowReminderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showReminder();
            }
        });
        
        mAdverseWeatherButton = (Button)findViewById(R.id.btnShuttleAdverseWeather);
        mAdverseWeatherButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAdverseWeather();
            }
        });

        // Loading runs off the main thread; showRoute is first called only when it finishes
        // without an exception.
        new loadDataAsyncTask().execute();
    }

    /**
     * Runs on the background thread. Returns a one-element array whose slot holds the caught
     * exception, or null when everything succeeded, which onPostExecute checks. Both XML files are
     * initialised before the dates file is read into two lists of period maps: Holiday-typed
     * SpecialDates periods with their isPublic value, and NonTeachingDays periods.
     */
    private Object[] initialDataSource()
    {
        Object[] params = {null};
        
        try
        {
            XMLManager.InitialXMLFile("Transport_New", GetApplicationLanguage());
            XMLManager.InitialXMLFile("Dates", GetApplicationLanguage());
            Document xDoc = XMLManager.GetXMLFile("Dates", GetApplicationLanguage());
            List xNodes = xDoc.selectNodes("/Dates/SpecialDates/Period[@Type='Holiday']");
            ArrayList xSpecialDates = new ArrayList();
            for(Object xNode : xNodes)
            {
                Element xElement = (Element)xNode;
                HashMap map = new HashMap();
                Calendar fromDate;
                Calendar endDate;
                fromDate=DateTimeManager.ConvertStringToCalendar(xElement.attributeValue("From"));
                endDate=DateTimeManager.ConvertStringToCalendar(xElement.attributeValue("To"));
                map.put("From",fromDate);
                map.put("To", endDate);
                map.put("isPublic", xElement.attributeValue("isPublic"));
                xSpecialDates.add(map);
            }
            xNodes=xDoc.selectNodes("/Dates/NonTeachingDays/Period");
            ArrayList xNonTeachingDays=new ArrayList();
            for(Object xNode : xNodes)
            {
                Element xElement= (Element)xNode;
                HashMap map=new HashMap();
                Calendar fromDate;
                Calendar endDate;
                fromDate=DateTimeManager.ConvertStringToCalendar(xElement.attributeValue("From"));
                endDate=DateTimeManager.ConvertStringToCalendar(xElement.attributeValue("To"));
                map.put("From",fromDate);
                map.put("To", endDate);
                xNonTeachingDays.add(map);
            }
            
            Calendar today=Calendar.getInstance();
            
            // Default classification before the checks: a normal teaching day, not a holiday.
            isTeachingDay=true;
            isHoliday=false;
            
            // Sunday is always treated as a holiday with no teaching.
            if(today.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
            {
                isHoliday=true;
                isTeachingDay=false;
            }
            else
            {
                // Each holiday period containing today is checked in file order: isPublic "1"
                // marks a public holiday and ends the loop, while any other value marks a
                // non-holiday, non-teaching day and keeps looking, so a later public match still
                // wins. E.g. a single match with isPublic "0" leaves isHoliday false and
                // isTeachingDay false. A matching period without isPublic throws here and is
                // reported as a storage error.
                for(Object item:xSpecialDates)
                {
                    HashMap periodMap=(HashMap)item;
                    Boolean result=DateTimeManager.isDateWithPeroid(today, (Calendar)periodMap.get("From"), (Calendar)periodMap.get("To"));
                    if(result)
                    {
                        String isPublic=periodMap.get("isPublic").toString();
                        if(isPublic.equalsIgnoreCase("1"))
                        {
                            isHoliday=true;
                            isTeachingDay=false;
                            break;
                        }
                        else
                        {
                            isHoliday=false;
                            isTeachingDay=false;
                        }
                    }
                }
            }
            
            // Non-teaching periods are checked only when today is not a holiday; a match clears
            // isTeachingDay and leaves isHoliday false.
            if(!isHoliday)
            {
                for(Object item:xNonTeachingDays)
                {
                    HashMap map=(HashMap)item;
                    Boolean result= DateTimeManager.isDateWithPeroid(today, (Calendar)map.get("From"), (Calendar)map.get("To"));
                    if(result)
                    {
                        isTeachingDay=false;
                        break;
                    }
                }

            }

        }
        catch (Exception ex)
        {
            // The exception is returned instead of rethrown so onPostExecute, on the main thread,
            // can show the storage error dialog.
            params[0] = ex;
            final String TAG = "exception";
            Log.e(TAG, ex.getClass().getName() + ": " + ex.getMessage());
            
        }
        
        return params;
    }

    /**
     * Builds one flat row list: for each Bus group a header row holding only "Name" (route name
     * and fee), followed by its departure rows holding Time, Stop, Link, RouteID and HasData. The
     * adapter and the trimming steps below tell the two kinds apart by the Name key.
     */
    private void showRoute()
    {
        try
        {
            Calendar selectedTime = DateTimeManager.ConvertStringToCalendar(mTime.getText().toString(), "HH:mm");
            ArrayList<Hashtable<String, String>> listViewItemSource = new ArrayList<Hashtable<String, String>>();
            int Weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            
            Document xDoc = XMLManager.GetXMLFile("Transport_New", GetApplicationLanguage());
            
            // The window runs from the selected time to one hour later, both as "HHmm": 14:30
            // gives "1430" to "1530". Any 23:xx selection keeps To at "2359" so the window does
            // not wrap past midnight, e.g. 23:10 gives "2310" to "2359".
            String From = DateTimeManager.ConvertDateToString(selectedTime, "HHmm");
            String To = "2359";
            if(selectedTime.get(Calendar.HOUR_OF_DAY) != 23)
            {
                selectedTime.add(Calendar.HOUR, 1);
                To = DateTimeManager.ConvertDateToString(selectedTime, "HHmm");
            }
            
            // isHoliday picks @isHoliday=1 or 0. On a teaching day the TeachingDaysOnly test is
            // dropped, so buses marked 0 or 1 both match; on other days only 0 does. E.g. a
            // non-holiday teaching day yields "/BusRoute/Bus[@isHoliday=0]".
            String query = String.format("/BusRoute/Bus[@isHoliday=%d and @TeachingDaysOnly=0]", isHoliday?1:0);
            
            if(isTeachingDay)
            {
                query=query.replace(" and @TeachingDaysOnly=0", "");
            }
            
            List xRouteGroup = xDoc.selectNodes(query);
            
            
            for (int route = 0; route < xRouteGroup.size(); route++)
            {
                Element xRouteGroupItem = (Element)xRouteGroup.get(route);
                Hashtable<String, String> routeName = new Hashtable<String, String>();
                routeName.put("Name", String.format("%s (%s)", xRouteGroupItem.attributeValue("Name"), xRouteGroupItem.attributeValue("Fee")));
                String Link = xRouteGroupItem.attributeValue("Link");
                // If the previous group added no departures, its header is still the last row and
                // is removed here, so groups without departures in the window are not shown; the
                // last group gets the same check after the loop.
                if (route != 0)
                {
                    Hashtable<String, String> lastItem = listViewItemSource.get(listViewItemSource.size() - 1);
                    if (lastItem.containsKey("Name"))
                        listViewItemSource.remove(lastItem);
                }
                listViewItemSource.add(routeName);
                
                // Re-applies the same Bus filter and picks the current group by its 1-based XPath
                // position, route + 1, so it must keep the same conditions as the group query for
                // positions to line up. It keeps Route elements with a Time child from From up to
                // but not including To; XPath 1.0 compares these operands as numbers, e.g. 1430
                // through 1529 for a 14:30 start.
                query = "/BusRoute/Bus[@isHoliday=%d and @TeachingDaysOnly=0][%d]/RouteGroup/Route[Time >= %s and Time < %s]";
                if(isTeachingDay)
                {
                    query=query.replace(" and @TeachingDaysOnly=0", "");
                }
                
                List xRoutes = xDoc.selectNodes(String.format(query, isHoliday?1:0, route + 1, From, To));
                StringBuilder stopsBuilder = new StringBuilder();

                for (Object xRoutesItem : xRoutes)
                {
                    Element xRouteItem = (Element)xRoutesItem;
                    // A Route is skipped when its NA attribute equals today's weekday
                    // (Calendar.DAY_OF_WEEK, Sunday = 1, Saturday = 7); a missing or empty NA
                    // keeps it. The weekday comes from the current date, not from the picked time.
                    if (xRouteItem.attributeValue("NA") == null || xRouteItem.attributeValue("NA").length() <= 0
                            || Integer.parseInt(xRouteItem.attributeValue("NA")) != Weekday)
                    {
                        Iterator iterator = xRouteItem.elementIterator();
                        String Time = "";
                        while(iterator.hasNext())
                        {
                            Element element = (Element)iterator.next();
                            
                            if(element.getName().equalsIgnoreCase("Time"))
                            {
                                // Keeps only the first eligible Time child at or after From,
                                // as the query selects. A Time child with any attribute must carry a numeric NA.
                                // The string comparison works because "HHmm" values have a fixed
                                // width.
                                if (Time == "" && (element.attributeCount() == 0 || Integer.parseInt(element.attributeValue("NA")) != Weekday))
                                {
                                    if(element.getStringValue().compareTo(From)>=0)
                                        Time = element.getStringValue();
                                }
                            }
                            else if(element.getName().equalsIgnoreCase("Stop"))
                            {
                                // Stops are filtered per departure. A Stop with no attributes
                                // always shows; one with a non-empty NA is hidden on that weekday
                                // and otherwise shown when it has no Time list or its
                                // comma-separated Time list contains this departure's raw "HHmm"
                                // time. Time holds whatever was found so far, so a Stop with a
                                // Time list that comes before the chosen Time child is checked
                                // against an empty time.
                                if(element.attributeCount() == 0)
                                {
                                    stopsBuilder.append(String.format("%s \u2192\n", element.getStringValue()));
                                }
                                else
                                {
                                    if(element.attributeValue("NA") != null && element.attributeValue("NA").length() > 0)
                                    {
                                        if(Integer.parseInt(element.attributeValue("NA")) != Weekday)
                                        {
                                            if (element.attributeValue("Time") != null && element.attributeValue("Time").length() > 0)
                                            {
                                                String[] times = element.attributeValue("Time").split(",");
                                                ArrayList<String> convertedTimes = new ArrayList<String>(Arrays.asList(times));
                                                if (convertedTimes.indexOf(Time) > -1)
                                                    stopsBuilder.append(String.format("%s \u2192\n", element.getStringValue()));
                                            }
                                            else
                                                stopsBuilder.append(String.format("%s \u2192\n", element.getStringValue()));
                                        }
                                    }
                                    else
                                    {
                                        // Without a non-empty NA, a Time list is matched as above;
                                        // otherwise TeachingDaysOnly "1" shows the stop only on
                                        // teaching days and any other value only on non-teaching
                                        // days. A Stop with attributes but no non-empty NA, Time
                                        // or TeachingDaysOnly is not shown.
                                        if (element.attributeValue("Time") != null && element.attributeValue("Time").length() > 0)
                                        {
                                            String[] times = element.attributeValue("Time").split(",");
                                            ArrayList<String> convertedTimes = new ArrayList<String>(Arrays.asList(times));
                                            if (convertedTimes.indexOf(Time) > -1)
                                                stopsBuilder.append(String.format("%s \u2192\n", element.getStringValue()));
                                        }
                                        else if(element.attributeValue("TeachingDaysOnly") != null &&
                                                element.attributeValue("TeachingDaysOnly").length()>0 )
                                        {
                                            boolean DisplayRoute=false;
                                            DisplayRoute=(element.attributeValue("TeachingDaysOnly").trim().equals("1"));
                                            if(isTeachingDay && DisplayRoute)
                                            {
                                                stopsBuilder.append(String.format("%s \u2192\n", element.getStringValue()));
                                            }
                                            else if(!isTeachingDay && !DisplayRoute)
                                            {
                                                stopsBuilder.append(String.format("%s \u2192\n", element.getStringValue()));
                                            }
                                            
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Reformats "HHmm" as "HH:mm", e.g. "0815" becomes "08:15"; if no Time
                        // child qualified, the row keeps an empty time.
                        if (Time != "")
                            Time = Time.substring(0, 2) + ":" + Time.substring(2, 4);

                        Hashtable<String, String> routeDetail = new Hashtable<String, String>();
                        routeDetail.put("Time", Time);
                        // Dropping the last 3 chars removes the final arrow and newline. A departure
                        // whose stops are all filtered out lists no stops.
                        routeDetail.put("Stop", stopsBuilder.substring(0, Math.max(0, stopsBuilder.length() - 3)));
                        routeDetail.put("Link", Link);
                        // Missing RouteID becomes "" and missing HasData "0"; the click handler
                        // opens the schedule directly for an empty RouteID and allows the map only
                        // for HasData "1".
                        routeDetail.put("RouteID", (xRouteItem.attributeValue("RouteID") == null) ? "" : xRouteItem.attributeValue("RouteID"));
                        routeDetail.put("HasData", (xRouteItem.attributeValue("HasData") == null) ? "0" : xRouteItem.attributeValue("HasData"));
                        listViewItemSource.add(routeDetail);
                        // Empties the builder so the next route's stops start fresh.
                        stopsBuilder.delete(0, stopsBuilder.length());
                    }
                }
            }

            if (listViewItemSource.size() > 0)
            {
                Hashtable<String, String> lastItem = listViewItemSource.get(listViewItemSource.size() - 1);
                if (lastItem.containsKey("Name"))
                    listViewItemSource.remove(lastItem);
            }

            if (listViewItemSource.size() > 0)
            {
                mShuttleList.setAdapter(new shuttleAdapter(this, listViewItemSource));
                mShuttleList.setVisibility(View.VISIBLE);
                // The click listener is attached only if a network connection exists when the list
                // is built; otherwise this call sets none.
                if (NetworkManager.hasNetworkConnection()) {
                    mShuttleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {

                            // Header rows carry no tag and are ignored. The tag holds link, route
                            // id and data flag at indexes 0, 1 and 2, as set in getView; an empty
                            // route id skips the option dialog.
                            if(view.getTag() != null)
                            {
                            	String[] tag = (String[])(view.getTag());
                            	link=tag[0];
                            	
                            	if(tag[1].length()>0)
                            	{
                            		routeID=tag[1];
                            		hasData=tag[2].equalsIgnoreCase("1");
                            		showDialog(DIALOG_OPTION);
                            	}
                            	else
                            	{
                            		openSchedule();
                            	}
                            }
                        }
                    });
                }
                
            }
            else
            {
                mShuttleList.setVisibility(View.GONE);
                // No departures in any group leaves no rows, so the list is hidden and the
                // no-service dialog shown.
                showDialog(DIALOG_NO_SERVICE);
            }
        }
        catch (StorageException ex)
        {
            showDialog(DIALOG_STORAGE_ERROR);
        }
        catch(Exception ex)
        {
            // Data that cannot be read, e.g. a non-numeric NA, shows the error dialog.
            Log.e("Exception", ex.getClass().getName() + ": " + ex.getMessage());
            showDialog(DIALOG_STORAGE_ERROR);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The base class handles the negative shared ids first; only this activity's ids 0 to 3
        // reach the switch.
        Dialog dialog = super.onCreateDialog(id);
        if(dialog != null)
            return dialog;
        
        switch(id)
        {
        case DIALOG_OPTION:
            return new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setItems(new CharSequence[]
                {
                    getString(R.string.shuttle_show_on_map),
                    getString(R.string.shuttle_display_schedule) },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                switch(which)
                                {
                                case 0:
                                	// The map option needs HasData "1" for the tapped row;
                                	// otherwise the no-route dialog is shown.
                                	if(hasData) {
                                		showOnMap();
                                	}
                                	else
                                	{
                                		showDialog(DIALOG_NO_ROUTE);
                                	}
                                    break;

                                case 1:
                                	openSchedule();
                                    break;
                                }
                            }
                        })
                .create();
                    
        case DIALOG_SELECT_TIME:
        	String time=mTime.getText().toString();
            // Reads the hour from characters 0–1 and the minute from 3–4 of the "HH:mm" text and
            // opens a 24-hour picker. Managed dialogs are built once per id and then reused, so
            // this initial time comes from mTime at the first opening.
            return new TimePickerDialog(this, mTimeSetListener, Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3, 5)), true);
        
        case DIALOG_NO_SERVICE:
            return new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.shuttle_no_bus)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            
        case DIALOG_NO_ROUTE:
        	   return new AlertDialog.Builder(this)
               .setTitle(R.string.app_name)
               .setMessage(R.string.shuttle_no_data)
               .setPositiveButton(android.R.string.ok, null)
               .create();
        default:
            return null;
        }
    }

    /**
     * mTime is updated before showRoute because showRoute reads the selected time back from that
     * text.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            mTime.setText(padding(hourOfDay) + ":" + padding(minute));
            showRoute();
        }
    };

    /**
     * Renders the flat list from showRoute: rows with a Name key inflate the section header
     * layout, all others the detail layout. Every call inflates a new view; convertView is
     * ignored.
     */
    private static class shuttleAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList<Hashtable<String, String>> source;

        public shuttleAdapter(Context context, ArrayList<Hashtable<String, String>> source)
        {
            mInflater = LayoutInflater.from(context);
            this.source = source;
        }

        @Override
        public int getCount()
        {
            return source.size();
        }

        @Override
        public Object getItem(int position)
        {
            return source.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Hashtable<String, String> sourceItem = (Hashtable<String, String>)getItem(position);

            if (sourceItem.containsKey("Name"))
            {
                View v = mInflater.inflate(R.layout.section_header, null);
                TextView headerTextView = (TextView) v.findViewById(R.id.tvSectionHeader);
                headerTextView.setText(sourceItem.get("Name"));
                return v;
            }

            View v = mInflater.inflate(R.layout.detail_list_layout, null);
            TextView headerTextView = (TextView) v.findViewById(R.id.tvDetailHeader);
            TextView contentTextView = (TextView) v.findViewById(R.id.tvDetailContent);
            ImageView detailButton = (ImageView) v.findViewById(R.id.ivDetailMore);

            // With a non-empty route id, the header uses the shuttle_route_number format string
            // with route id then time; otherwise it shows only the time.
            if(sourceItem.get("RouteID") != null && sourceItem.get("RouteID").length()>0)
            {
            	headerTextView.setText(String.format(CUHKMobileApp.GetContext().getString(R.string.shuttle_route_number), sourceItem.get("RouteID"),sourceItem.get("Time")));
            }
            else
            {
            	headerTextView.setText(sourceItem.get("Time"));
            }
            contentTextView.setText(sourceItem.get("Stop"));
            
            // The click handler in showRoute reads this array by index, so the order link, route
            // id, data flag must stay fixed.
            v.setTag(new String[]
            { sourceItem.get("Link"),sourceItem.get("RouteID"),sourceItem.get("HasData") });

            // The more icon follows the same network check as the click listener, but evaluated
            // when each row is drawn.
            if (NetworkManager.hasNetworkConnection())
                detailButton.setVisibility(View.VISIBLE);
            else
                detailButton.setVisibility(View.GONE);
            // The accessibility description joins header, stops and the localized Button word with
            // spaces.
            v.setContentDescription(headerTextView.getText() + " " + contentTextView.getText() + " " + CUHKMobileApp.GetContext().getString(R.string.Button));
            return v;
        }
    }

    /**
     * Zero-pads to two digits for the "HH:mm" text, e.g. 7 gives "07" and 15 gives "15".
     */
    private String padding(int value)
    {
        if (value < 10)
            return "0" + value;
        
        return "" + value;
    }
    
    /**
     * Opens the in-app browser on the link of the last tapped departure, passed as the "url"
     * extra.
     */
    private void openSchedule()
    {
        Intent intent = new Intent(this,webbrowser.class);
        intent.putExtra("url", link);
        startActivity(intent);
    }
    
    /**
     * Passes the last tapped route id as the "Route" extra with a localized map title.
     */
    private void showOnMap()
    {
        Intent intent=new Intent(this,map_osm.class);
        intent.putExtra("title",LanguageManager.getLanguageManager().getLocalizedString(R.string.map_title));
        intent.putExtra("Route", routeID);
        startActivity(intent);
    }
    
    /**
     * Chooses the bundled page by language, EN giving reminder_eng.htm and TC reminder_chi.htm,
     * and opens it from the app's assets in the in-app browser.
     */
    private void showReminder()
    {
        String fileName = "reminder_";
        Common.ApplicationLanguage language = this.GetApplicationLanguage();
        if (language == Common.ApplicationLanguage.EN)
            fileName = "reminder_" + "eng.htm";
        else if (language == Common.ApplicationLanguage.TC)
            fileName = "reminder_" + "chi.htm";

        Intent intent = new Intent(this, webbrowser.class);
        intent.putExtra("title", getString(R.string.shuttle_warm_reminder));
        intent.putExtra("url", String.format("file:///android_asset/files/%s", fileName));
        startActivity(intent);
    }
    
    /**
     * Same pattern as showReminder, with the adverse weather arrangement pages and title.
     */
    private void showAdverseWeather()
    {
        String fileName = "adverse_weather_arrangement_";
        Common.ApplicationLanguage language = this.GetApplicationLanguage();
        if (language == Common.ApplicationLanguage.EN)
            fileName = "adverse_weather_arrangement_" + "eng.htm";
        else if (language == Common.ApplicationLanguage.TC)
            fileName = "adverse_weather_arrangement_" + "chi.htm";

        Intent intent = new Intent(this, webbrowser.class);
        intent.putExtra("title", getString(R.string.shuttle_adverse_weather));
        intent.putExtra("url", String.format("file:///android_asset/files/%s", fileName));
        startActivity(intent);
    }
    
    /**
     * onPreExecute and onPostExecute run on the main thread around initialDataSource in the
     * background. removeDialog, unlike dismissDialog, discards the managed loading dialog, so a
     * later showDialog builds a new one. A non-null exception slot shows the storage error;
     * otherwise the routes are drawn.
     */
    private class loadDataAsyncTask extends AsyncTask<Void, Void, Object[]>
    {

        @Override
        protected void onPreExecute()
        {
            showDialog(DIALOG_LOADING);
        }

        @Override
        protected Object[] doInBackground(Void... params)
        {
            return initialDataSource();
        }

        @Override
        protected void onPostExecute(Object[] params)
        {
            removeDialog(DIALOG_LOADING);
            if(params[0] != null)
                showDialog(DIALOG_STORAGE_ERROR);
            else
                showRoute();
        }
    }

    /**
     * Dialog ids for this activity, kept apart from the negative ids shared by the base class.
     */
    private static final int DIALOG_SELECT_TIME = 0;
    private static final int DIALOG_NO_SERVICE = 1;
    private static final int DIALOG_OPTION = 2;
    private static final int DIALOG_NO_ROUTE = 3;
}
