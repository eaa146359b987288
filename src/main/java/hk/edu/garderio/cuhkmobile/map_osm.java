/*
 * Shows an osmdroid map of the campus using the university's own tile server, and lays markers,
 * shuttle routes and place details over it from a map XML document. onCreate builds the map and
 * its buttons, then loadDataTask loads the XML in the background and stores it in the static
 * mapDocument, which the static loaders and showShuttleRoute query with XPath. The loaders turn
 * matching placemark or route elements into HashMaps keyed by attribute name, and addOverlays
 * turns each map into its own marker overlay. The menu and search screens return an XPath or a
 * route id through onActivityResult, and GetDetail fills an HTML asset template with one
 * placemark's info attributes.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.objects.CampusMapOverlayItem;
import hk.edu.garderio.cuhkmobile.objects.ShuttleBusRouteSegment;
import hk.edu.garderio.cuhkmobile.ui.CampusMapItemizedOverlayView;
import hk.edu.garderio.cuhkmobile.ui.OSMLineItemizedOverlay;
import hk.edu.garderio.cuhkmobile.util.CUHKTileSource;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;
import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class map_osm extends baseActivity{
    /**
     * Id passed to showDialog when a route element has no segment children; the dialog itself is
     * built in onCreateDialog.
     */
    private static final int DIALOG_NO_ROUTE            = 1;
    /**
     * Map XML shared by every instance and by the static loaders; it is null until loadDataTask
     * first finishes, and loadPlacemarks and loadPlacemarksByBuidingCode catch the resulting
     * exception and return an empty list, while showShuttleRoute waits for it.
     */
    protected static Document mapDocument = null;
    protected static Common.ApplicationLanguage xmlLang;
    /**
     * In microdegrees, the same int form addOverlays builds with *1E6; used as the starting centre
     * and as the point addOverlays animates to when it gets no items.
     */
    private final GeoPoint DEFAULT_POINT = new GeoPoint(22419915, 114206679);
    private MapView mapView;
    private ImageButton iBtnSearch,iBtnEntrance,iBtnLandmark,iBtnBuilding,iBtnFacility,iBtnTransport;

    private MyLocationNewOverlay currentLocation;
    private TextView tvRouteName;
    /**
     * Set when the launching intent named a building or a route, which onPostExecute shows once
     * the XML is loaded.
     */
    private boolean isSelected;
    private String selectedBuilding,selectedRoute;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // osmdroid settings are loaded from the default shared preferences before any MapView is
        // created; the user agent set next is sent with tile requests.
        Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        Configuration.getInstance().setUserAgentValue("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.5790.136 Mobile Safari/537.36");
        // Tiles are kept as files in <external files>/osmdroid/tiles/<tile source name>, the folder
        // that Common.CheckOfflineMapData and DeleteOfflineMapData look for.
        Configuration.getInstance().setOsmdroidTileCache(new File(getExternalFilesDir(null), "osmdroid/tiles"));

        setContentView(R.layout.map_osm);//very very important need add the content into id "MapOSMMain"
        RelativeLayout llMain = (RelativeLayout)findViewById(R.id.MapOSMMain);
        // The map view is created in code and placed between the title and the footer bar of the
        // layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.tvTitle);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.llMapFooter);
        // The basic provider starts on the default tile source, and setTileSource below swaps in
        // the campus tiles; TileWriter stores fetched tiles in the cache folder set above.
        mapView = new MapView(this, new MapTileProviderBasic(getApplicationContext(), TileSourceFactory.DEFAULT_TILE_SOURCE, new TileWriter()));
        mapView.setLayoutParams(layoutParams);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);
        mapView.setContentDescription(getResources().getString(R.string.map_content));

        // Search opens mapsearch with an empty XPath, while the five category buttons open mapmenu
        // with an XPath that picks one category element.
        iBtnSearch = (ImageButton)findViewById(R.id.iBtnSearch);
        iBtnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {showLocationMenu(true, "");
            }
        });

        iBtnEntrance = (ImageButton)findViewById(R.id.iBtnEntrance);
        iBtnEntrance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationMenu(false, "//category[@uid='comingtocuhk']");
            }
        });

        iBtnLandmark = (ImageButton)findViewById(R.id.iBtnLandmark);
        iBtnLandmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationMenu(false, "//category[@uid='landmarks']");
            }
        });

        iBtnBuilding = (ImageButton)findViewById(R.id.iBtnBuilding);
        iBtnBuilding.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationMenu(false, "//category[@uid='building']");
            }
        });

        iBtnFacility = (ImageButton)findViewById(R.id.iBtnFacility);
        iBtnFacility.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationMenu(false, "//category[@uid='facilities']");
            }
        });

        iBtnTransport = (ImageButton)findViewById(R.id.iBtnTransport);
        iBtnTransport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationMenu(false, "//category[@uid='transport']");
            }
        });

        Common.ApplicationLanguage Applang = this.GetApplicationLanguage();
        boolean isNetworkAvailable = NetworkManager.hasNetworkConnection();
        // With a network, existing offline map data is deleted so tiles are fetched again; with a
        // network but no offline data, the current time is saved as the map's last update time.
        // Without a network nothing changes and any offline data is kept.
        boolean IsOfflineMapDataAvailable = Common.CheckOfflineMapData(Applang);
        if (isNetworkAvailable && IsOfflineMapDataAvailable) {
            Common.DeleteOfflineMapData(Applang);
        }else if(isNetworkAvailable && !IsOfflineMapDataAvailable){
            Calendar cal = Calendar.getInstance();
            long cnTime = cal.getTimeInMillis(); //currentTime
            SettingsManager.GetSettingManager().SetMapLastUpdateTime(Applang, cnTime);
        }

        CUHKTileSource cuhkTileSource;
            // Each language reads tiles from its own folder, at zoom levels 17 to 19, as 256-pixel
            // PNG tiles.
            if (Applang == Common.ApplicationLanguage.EN) {
                cuhkTileSource = new CUHKTileSource("CUHK_Map_EN", 17, 19, 256, ".png", "https://www.garderio.edu.hk/english/images/campus/tile-map/");
            } else {
                cuhkTileSource = new CUHKTileSource("CUHK_Map_TC", 17, 19, 256, ".png", "https://www.garderio.edu.hk/chinese/images/campus/tile-map/");
        }

        // The box, given as north, east, south, west, limits scrolling to the campus; zoom is then
        // clamped to the 17 to 19 range the tile source serves, starting fully zoomed out at
        // DEFAULT_POINT.
        BoundingBox boundingBox = new BoundingBox(22.429, 114.216, 22.409, 114.199);
        mapView.setScrollableAreaLimitDouble(boundingBox);
        mapView.setTileSource(cuhkTileSource);
        mapView.zoomToBoundingBox(boundingBox, false);
        mapView.setMaxZoomLevel(19.0);
        mapView.setMinZoomLevel(17.0);
        mapView.getController().setZoom(17.0);
        mapView.getController().setCenter(DEFAULT_POINT);
        mapView.invalidate();

        llMain.addView(mapView);

        // The same person bitmap is passed as both the standing and the direction icon, so the
        // user's marker looks the same whether or not a bearing is known.
        currentLocation = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mapView);
        currentLocation.setDirectionArrow(((BitmapDrawable)mapView.getContext().getResources().getDrawable(R.drawable.person)).getBitmap(), ((BitmapDrawable)mapView.getContext().getResources().getDrawable(R.drawable.person)).getBitmap()
        );
        mapView.getOverlays().add(currentLocation);
        // Note: invalidate makes the map to redraw
        mapView.invalidate();

        // bringToFront keeps the route label drawn above the map view that was just added to the
        // same layout.
        tvRouteName = (TextView)findViewById(R.id.tvRouteName);
        tvRouteName.bringToFront();

        selectedBuilding = "";
        selectedRoute = "";
        // A building code wins over a route when both extras are present; the selection is only
        // acted on in onPostExecute because the placemarks live in the XML loaded there.
        if (getIntent().hasExtra("BuildingCode")) {
            selectedBuilding = getIntent().getStringExtra("BuildingCode");
            isSelected = true;
        } else if (getIntent().hasExtra("Route")) {
            selectedRoute = getIntent().getStringExtra("Route");
            isSelected = true;
        }

        // Loading runs off the UI thread; until it completes, mapDocument may still be null on the
        // first visit.
        new loadDataTask().execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results come back from mapmenu or mapsearch under request code 0 and carry either an
        // XPath of placemarks to show, which replace the current markers, or a route id to draw;
        // any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("xpath")) {
                String xpath = data.getStringExtra("xpath");
                addPlacemarks(xpath);
            } else if (data.hasExtra("route")) {
                final String routeID = data.getStringExtra("route");
                // showShuttleRoute changes views and overlays, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showShuttleRoute(routeID);
                    }
                });
            }

        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class is asked first; DIALOG_NO_ROUTE is only built here when it returned null,
        // and an unknown id yields null.
        Dialog dialog = super.onCreateDialog(id);
        if(dialog == null) {
            switch(id) {
                case DIALOG_NO_ROUTE:
                    return new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.shuttle_no_data)
                            .setPositiveButton(android.R.string.ok, null).create();
                default:
                    return null;
            }
        }else{
            return dialog;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates run only between onResume and onPause, so the GPS provider is not left
        // running while the screen is hidden.
        currentLocation.enableMyLocation();

    }

    @Override
    public void onPause() {
        super.onPause();
        currentLocation.disableMyLocation();
    }

    /**
     * Both screens receive the XPath as an extra, empty for search, and answer through
     * onActivityResult with request code 0.
     */
    private void showLocationMenu(boolean isSearch,String xpath) {

        Intent detailScreen;
        if (isSearch) {
            detailScreen = new Intent(this, mapsearch.class);
        }else {
            detailScreen = new Intent(this, mapmenu.class);
        }
        detailScreen.putExtra("xpath", xpath);
        startActivityForResult(detailScreen, 0);
    }

    public static ArrayList<HashMap<String,Object>> loadPlacemarksByGroup(String group){
        // The group attribute is matched as a substring, so group 'fac' also hits 'fac-atm'; no
        // further group filter is applied.
        return loadPlacemarks(String.format("//placemark[contains(@group, '%s')]", group), new String[0]);
    }
    public static ArrayList<HashMap<String,Object>> loadPlacemarksByUid(String uid){
        return loadPlacemarksByUid(uid, false);
    }

    /**
     * loadInfo adds the info-* attributes that GetDetail needs.
     */
    public static ArrayList<HashMap<String,Object>> loadPlacemarksByUid(String uid, boolean loadInfo){
        return loadPlacemarks(String.format("//placemark[@uid='%s']", uid), new String[0], loadInfo);
    }
    public static ArrayList<HashMap<String,Object>> loadPlacemarksByQuery(String query){
        // The group list below keeps only placemark hits in these location groups; route hits are
        // not filtered by group.
        ArrayList<HashMap<String,Object>> data;

        //Locations
        String[] group = {"landmarks", "bldg", "fac-activity", "fac-atm",
                "fac-bank", "fac-barbecue", "fac-bookstore", "fac-canteens",
                "fac-culture", "fac-entrance", "fac-gym", "fac-hairsalon",
                "fac-libraries", "fac-medical", "fac-meeting-room",
                "fac-multi-activity", "fac-museum", "fac-photocopy",
                "fac-postal", "fac-souvenir", "fac-stadium", "fac-supermarket",
                "fac-swimming-pool", "fac-tennis", "fac-water-sports"};

        // Matching ignores case: the query is lowercased here, and translate lowercases A to Z in
        // the attributes being searched.
        String q = query.toLowerCase().trim();
        // The query as an XPath string: its apostrophes are joined in as "'" pieces.
        String literal = "concat('" + q.replace("'", "', \"'\", '") + "', '')";
        // For the query "Lee's" the literal becomes concat('lee', "'", 's', ''); the trailing ''
        // keeps concat at two or more arguments when there is no apostrophe, as XPath 1.0
        // requires.
        String titleXPath = String.format("contains(translate(@title, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), %s)", literal);
        String tagXPath = String.format("contains(translate(@tag, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), %s)", literal);
        // Placemarks match on title or tag, routes on title only; the XPath union returns each
        // node once even when it matches both tests.
        data = loadPlacemarks(String.format("//placemark[%s] | //placemark[%s] | //route[%s]", titleXPath, tagXPath, titleXPath),
                group);
        return data;
    }
    public static ArrayList<HashMap<String,Object>> loadPlacemarks(String xpath, String[] groups){
        return loadPlacemarks(xpath, groups, false);
    }

    /**
     * Every item gets type, uid, title and a trimmed subtitle ('' when absent). Route elements get
     * only those keys and are always kept; placemarks also get coordinates, url, icon and group,
     * and are kept only with valid coordinates and a group hit. Any exception ends the loop and is
     * logged, and the items gathered so far are still sorted and returned.
     */
    public static ArrayList<HashMap<String,Object>> loadPlacemarks(String xpath, String[] groups, boolean loadInfo){
        ArrayList<HashMap<String,Object>> result = new ArrayList<>();
        try {
            List<Element> nodes = mapDocument.selectNodes(xpath);
            for (Element e : nodes){
                HashMap<String,Object> item = new HashMap<String,Object>();
                item.put("type", e.getName());
                item.put("uid", e.attributeValue("uid"));
                item.put("title", e.attributeValue("title"));
                item.put("subtitle", e.attributeValue("subtitle") != null ? e.attributeValue("subtitle").trim()
                        : "");

                if (!e.getName().equalsIgnoreCase("route")){
                    item.put("latitude", e.attributeValue("latitude").trim());
                    item.put("longitude",e.attributeValue("longitude").trim());
                    // 'sutitle' keeps the untrimmed, possibly null subtitle; addOverlays reads
                    // this key for the balloon snippet.
                    item.put("sutitle", e.attributeValue("subtitle"));
                    item.put("url", e.attributeValue("url"));
                    item.put("icon", e.attributeValue("icon"));
                    item.put("group", e.attributeValue("group"));
                    // Nine info-* attributes, each trimmed and '' when missing, for GetDetail to
                    // fill in.
                    if (loadInfo) {
                        item.put("contact", e.attributeValue("info-contact") != null ? e.attributeValue("info-contact").trim() : "");
                        item.put("email", e.attributeValue("info-email") != null ? e.attributeValue("info-email").trim() : "");
                        item.put("web", e.attributeValue("info-web") != null ? e.attributeValue("info-web").trim() : "");
                        item.put("opening", e.attributeValue("info-opening") != null ? e.attributeValue("info-opening").trim() : "");
                        item.put("address", e.attributeValue("info-address") != null ? e.attributeValue("info-address").trim() : "");
                        item.put("hiring", e.attributeValue("info-hiring") != null ? e.attributeValue("info-hiring").trim() : "");
                        item.put("route", e.attributeValue("info-route") != null ? e.attributeValue("info-route").trim() : "");
                        item.put("photo", e.attributeValue("info-photo") != null ? e.attributeValue("info-photo").trim() : "");
                        item.put("thumbnail", e.attributeValue("info-thumbnail") != null ? e.attributeValue("info-thumbnail").trim() : "");
                    }

                    // Check if the latitude and longitude is valid;
                    boolean isValidPlacemark = false;
                    // Both values must be digits, a dot, then digits, tested on the untrimmed
                    // attribute: '22.4199' passes, while '22', '-22.4' or ' 22.4' fail and drop
                    // the placemark.
                    if (e.attributeValue("latitude").matches("\\d+\\.\\d+")
                            && e.attributeValue("longitude").matches("\\d+\\.\\d+")) {
                        isValidPlacemark = true;
                    }

                    //Check if pick correct place
                    boolean ishasGroup = false;
                    // An empty groups array accepts every placemark; otherwise indexOf does a
                    // substring test, so a group attribute of 'bldg fac-atm' matches 'bldg'.
                    if (groups.length <= 0) {
                        ishasGroup = true;
                    } else {
                        for (String group : groups) {
                            if (e.attributeValue("group").toString().indexOf(group) > -1) {
                                ishasGroup = true;
                            }
                            if (ishasGroup) {
                                break;
                            }
                        }
                    }

                    if (isValidPlacemark && ishasGroup) {
                        result.add(item);
                    }
                }else {
                    result.add(item);
                }
            }
        } catch (Exception ex) {
            Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
        }
        // Results come back ordered by title, ignoring case, whatever the document order was.
        Collections.sort(result, new placemarkComparator());
        return result;
    }

    public static class placemarkComparator implements Comparator<HashMap<String,Object>> {
        /**
         * Titles must be present; compareToIgnoreCase places 'apple' before 'Banana'.
         */
        public int compare(HashMap<String,Object> item1, HashMap<String,Object> item2) {
            return item1.get("title").toString().compareToIgnoreCase(item2.get("title").toString());
        }
    }

    public static ArrayList<HashMap<String,Object>> loadPlacemarksByBuidingCode(String buildingCode){
        // Items have the same keys as non-route placemarks from loadPlacemarks, minus subtitle and
        // the info keys; there is no group filter, invalid coordinates are dropped, and errors are
        // logged with the partial result still sorted.
        ArrayList<HashMap<String,Object>> result = new ArrayList<>();

        try{
            List<Element> nodes = mapDocument.selectNodes(String.format("//placemark[@code='%s']", buildingCode));
            for (Element e : nodes) {
                HashMap<String, Object> item = new HashMap<String, Object>();

                item.put("type", e.getName());
                item.put("latitude", e.attributeValue("latitude").trim());
                item.put("longitude", e.attributeValue("longitude").trim());
                item.put("uid", e.attributeValue("uid"));
                item.put("title", e.attributeValue("title"));
                item.put("sutitle", e.attributeValue("subtitle"));
                item.put("url", e.attributeValue("url"));
                item.put("icon", e.attributeValue("icon"));
                item.put("group", e.attributeValue("group"));

                if (e.attributeValue("latitude").matches("\\d+\\.\\d+")
                        && e.attributeValue("longitude").matches("\\d+\\.\\d+")) {
                    result.add(item);
                }
            }
        }catch (Exception ex){
            Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
        }

        Collections.sort(result, new placemarkComparator());
        return result;
    }

    /**
     * Builds one marker per entry of stopIds, in route order. Each entry is a stop id looked up as
     * placemark uid "bus-stop-1-<id>". A stop id with no such placemark makes nodes.get(0) throw
     * to the caller.
     */
    public static ArrayList<HashMap<String, Object>> loadBusStopPlacemarksofRoute(ArrayList<String> stopIds){
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        // Counts how often each stop id has appeared so far, so a stop visited twice on a loop
        // gets a second marker drawn in another position.
        Hashtable<String, Integer> icons = new Hashtable<String, Integer>();
        for(int i = 0; i < stopIds.size(); i++) {
            List<Element> nodes = mapDocument.selectNodes(String.format("//placemark[@uid='bus-stop-1-%s']", stopIds.get(i)));
            Element e = nodes.get(0);
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("type", e.getName());
            item.put("latitude", e.attributeValue("latitude").trim());
            item.put("longitude", e.attributeValue("longitude").trim());
            item.put("uid", e.attributeValue("uid"));
            item.put("title", e.attributeValue("title"));
            item.put("sutitle", e.attributeValue("subtitle"));
            item.put("url", e.attributeValue("url"));
            item.put("icon", e.attributeValue("icon"));
            item.put("group", e.attributeValue("group"));
            // 1-based position in stopIds, drawn on the marker as its number; with ids [A, B, A]
            // the items get index 1, 2, 3 and count 1, 1, 2.
            item.put("iconIndex", (i+1)+"");
            if(icons.get(stopIds.get(i)) == null) {
                icons.put(stopIds.get(i), 1);
            }else{
                icons.put(stopIds.get(i), icons.get(stopIds.get(i))+1);
            }
            item.put("iconCount", icons.get(stopIds.get(i)));
            // Check if the latitude and longitude is vaild;
            if(e.attributeValue("latitude").matches("\\d+\\.\\d+")&&e.attributeValue("longitude").matches("\\d+\\.\\d+")) {
                // A stop with invalid coordinates is skipped, but its number is still used, so
                // later stops keep their positions in the route.
                result.add(item);
            }
        }

        return result;
    }

    //add placemarks to mapView
    private void addPlacemarks(String xpath){
        addPlacemarks(xpath, true);
    }
    /**
     * clear true replaces all markers and route lines; false adds to what is already shown.
     */
    private void addPlacemarks(String xpath, boolean clear){
        ArrayList<HashMap<String,Object>> data = loadPlacemarks(xpath, new String[0]);
        addOverlays(data, clear);
    }
    private void addOverlays(ArrayList<HashMap<String,Object>> data){
        addOverlays(data, true);
    }
    /**
     * Each item becomes its own one-item overlay with its own scaled marker. Afterwards the map
     * animates to the last item's point, or to DEFAULT_POINT when data is empty, and a lone item
     * has its balloon opened.
     */
    private void addOverlays(ArrayList<HashMap<String,Object>> data, boolean clear){
        List<Overlay> mapOverlays = mapView.getOverlays();
        GeoPoint point = DEFAULT_POINT;
        CampusMapItemizedOverlayView<CampusMapOverlayItem> oItemizedOverlay = null;

        // Clearing also hides the route label, because any route lines are removed with the other
        // overlays.
        if (clear){
            tvRouteName.setVisibility(View.GONE);
            for (Overlay overlay : mapOverlays){
                if (overlay instanceof CampusMapItemizedOverlayView){
                    ((CampusMapItemizedOverlayView)overlay).hideBalloon();
                }
            }
            mapOverlays.clear();
            if(currentLocation != null) {
                mapOverlays.add(currentLocation);
            }
        }

        for (HashMap<String,Object> item : data){
            // Degrees to microdegrees, truncated toward zero: '22.5' becomes 22500000.
            int lat = (int) (Double.valueOf(item.get("latitude").toString())*1E6);
            int lng = (int) (Double.valueOf(item.get("longitude").toString())*1E6);

            String title = item.containsKey("title") ? item.get("title").toString() : null;
            String snippet = item.get("sutitle") != null ? item.get("sutitle").toString() : null;
            String url = item.containsKey("url") ? item.get("url").toString() : null;
            String uid = item.get("uid").toString();
            // Placemarks without a url get no uid
            uid = url.length() <= 0 ? null : uid;
            String icon = item.containsKey("icon") ? item.get("icon").toString() : null;

            point = new GeoPoint(lat, lng);
            CampusMapOverlayItem olitem = new CampusMapOverlayItem(point, title, snippet, uid);
            List<CampusMapOverlayItem> overlayItemList = new ArrayList<>();
            overlayItemList.add(olitem);

            Resources res = getResources();
            Drawable marker = null;
            // Only bus stop items from loadBusStopPlacemarksofRoute carry iconIndex; they get the
            // bus icon with their number drawn on, placed left for the first visit to a stop,
            // right for the second and centred after that. Other items use the drawable named by
            // their icon attribute.
            if (item.containsKey("iconIndex")) {
                Common.DrawPos pos = Common.DrawPos.Left;
                switch ((int)item.get("iconCount")) {
                    case 1:
                        pos = Common.DrawPos.Left;
                        break;
                    case 2:
                        pos = Common.DrawPos.Right;
                        break;
                    default:
                        pos = Common.DrawPos.Center;
                        break;
                }
                marker = Common.DrawTextonImage(R.drawable.ic_map_bus, item.get("iconIndex").toString(), pos);
            } else {
                marker = this.getResources().getDrawable(this.getIcon(icon));

            }

            //Reset marker size
            Bitmap newBitmap = ((BitmapDrawable)marker).getBitmap();

            int width = newBitmap.getWidth();
            int height = newBitmap.getHeight();

            // Markers are drawn at 60 percent size, truncated: a 40x50 bitmap becomes 24x30.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(newBitmap, (int)(width*0.6), (int)(height*0.6), true);
            BitmapDrawable resizedDrawable = new BitmapDrawable( res, resizedBitmap );

            oItemizedOverlay = new CampusMapItemizedOverlayView<>(overlayItemList, resizedDrawable, mapView);

            mapOverlays.add(oItemizedOverlay);
        }
        // A single result is tapped at once so its balloon opens without user action;
        // oItemizedOverlay then holds that one overlay.
        if (data.size() == 1) {
            oItemizedOverlay.onTap(0);
        }
        mapView.getController().animateTo(point);
        mapView.invalidate();
    }

    // Routes
    private void showShuttleRoute(String route) {
        // An empty id is ignored and leaves the map untouched.
        if(route.length() == 0)
            return;
        List<Overlay> mapOverlays = mapView.getOverlays();
        // Drops every overlay and then re-adds the location overlay, so the user's position stays
        // visible. Open balloons are hidden first, as in addOverlays.
        for (Overlay overlay : mapOverlays){
            if (overlay instanceof CampusMapItemizedOverlayView){
                ((CampusMapItemizedOverlayView)overlay).hideBalloon();
            }
        }
        mapOverlays.clear();
        if(currentLocation != null) {
            mapOverlays.add(currentLocation);
        }
        // The label shows the route id through the map_route_no string and is hidden again by the
        // next addOverlays call that clears.
        tvRouteName.setText(String.format(getResources().getString(R.string.map_route_no), route));
        tvRouteName.setVisibility(View.VISIBLE);

        ArrayList<ShuttleBusRouteSegment> routes = new ArrayList<ShuttleBusRouteSegment>();
        // Polls once a second on the calling thread until loadDataTask has stored the document,
        // because the route lookup below needs it; interrupts are ignored and polling goes on.
        while(mapDocument == null) {
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {

            }
        }
        // Uses the first route with this uid, and an unknown uid makes get(0) throw; each child
        // element must carry integer seg_id and order attributes.
        List<Element> nodes = mapDocument.selectNodes(String.format("//route[@uid='%s']", route));
        Element e = nodes.get(0);
        Iterator<Element> it = e.elementIterator();
        while(it.hasNext()) {
            Element branch = it.next();
            ShuttleBusRouteSegment s = new ShuttleBusRouteSegment(Integer.parseInt(branch.attributeValue("seg_id")),
                    Integer.parseInt(branch.attributeValue("order"))
            );
            routes.add(s);
        }
        if(routes.size() == 0) {
            showDialog(DIALOG_NO_ROUTE);
            return;
        }
        // Segments are put in ShuttleBusRouteSegment's own ordering before they are looked up.
        Collections.sort(routes);
        ArrayList<String> routesPath = new ArrayList<String>();
        ArrayList<String> routesStop = new ArrayList<String>();
        String stopId;
        // For each segment, the first matching segment element supplies the encoded path and its
        // stops. A start stop is added only when it differs, ignoring case, from the last stop
        // listed, and every end stop is added: A to B then B to C gives [A, B, C], while A to B
        // then D to E gives [A, B, D, E].
        for(int i = 0; i < routes.size(); i++) {

            // name all elements that match the path in XPath
            String xpath = String.format("//segment[@id=%d]", routes.get(i).GetSegmentID());
            nodes = mapDocument.selectNodes(xpath);
            e = nodes.get(0);
            routesPath.add(e.attributeValue("path"));
            stopId = e.attributeValue("start_stop_id");
            if(i == 0) {
                routesStop.add(stopId);
            } else {
                if(!routesStop.get(routesStop.size() - 1).equalsIgnoreCase(stopId))
                    routesStop.add(stopId);
            }
            stopId = e.attributeValue("end_stop_id");
            routesStop.add(stopId);
        }
        // Lines are added before the stop markers, and addOverlays runs with clear false, so the
        // markers are drawn above the lines and the lines are kept.
        for(String path : routesPath) {
            ArrayList<GeoPoint> points = decodePoly(path);
            OSMLineItemizedOverlay overlay = new OSMLineItemizedOverlay(points, this);
            mapView.getOverlays().add(overlay);
        }
        mapView.invalidate();
        addOverlays(loadBusStopPlacemarksofRoute(routesStop), false);
    }


    /**
     * Maps an XML icon name to a drawable id: 'icon-bus-stop.png' becomes 'ic_map_bus_stop'. A
     * name with no matching drawable falls back to ic_map_bldg, while null, or a lookup that
     * throws, returns 0.
     */
    private int getIcon(String xmlIcon) {
        if (xmlIcon != null){
            Resources res = getResources();
            int id;
            try {
                String androidIcon = xmlIcon.replace("icon-", "ic_map_").replace(".png", "").replace("-", "_");
                id = res.getIdentifier(androidIcon, "drawable", getPackageName());
            } catch (Exception ex){
                Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
                return 0;
            }
            if (id > 0)
                return id;
            else {
                return R.drawable.ic_map_bldg;
            }
        }else{
            return 0;
        }
    }


    /**
     * Method to decode polyline points
     * */
    private ArrayList<GeoPoint> decodePoly(String encoded) {
        ArrayList<GeoPoint> pointsList = new ArrayList<GeoPoint>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        // Reads the standard encoded polyline format: each value is a run of characters, each
        // minus 63, adding 5 bits per character while bit 0x20 says more follow; the lowest bit
        // marks a negative value, and each value is a delta added to the previous point. Input
        // that ends in the middle of a value makes charAt throw.
        while(index < len) {
            int b, shift = 0, result = 0;
            do {
                // 'A' is 65, so b is 2 with no continuation and result is 2, which is even, giving
                // a delta of 1; '@' gives 1, which is odd, so the delta is ~0, that is -1.
                b = encoded.charAt(index ++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while(b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index ++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while(b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            double unitsPerDegree = 100000.0;
            // Running totals are in units of 0.00001 degrees and are turned into GeoPoint
            // microdegrees, so a total of 1 becomes 10.
            pointsList.add(new GeoPoint((int)((lat/unitsPerDegree) * 1e6), (int)((lng/unitsPerDegree) * 1e6)));
        }
        return pointsList;
    }

    /**
     * Builds the HTML shown for one placemark: it reads the files/placemark.html asset, loads the
     * placemark with its info attributes, and replaces {TITLE}, {SUBTITLE}, {ICON} and {CONTENT}.
     * An unknown uid makes get(0) throw.
     */
    public static String GetDetail(String uid) {
        Context context = CUHKMobileApp.GetContext();
        String html = null;
        try {
            InputStream is = context.getAssets().open("files/placemark.html");
            byte[] buffer;
            // available() is taken as the whole asset length and a single read fills the buffer;
            // the bytes are decoded with the platform default charset.
            buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            html = new String(buffer);
        } catch (Exception e) {
        }

        HashMap<String, Object> detail = loadPlacemarksByUid(uid, true).get(0);
        html = html.replace("{TITLE}", detail.get("title").toString());
        html = html.replace("{SUBTITLE}", detail.get("subtitle").toString());
        // An empty icon leaves {ICON} blank; otherwise an inline style shows the drawable from
        // android_res, with 'icon-' and '-' replaced but '.png' kept, so 'icon-atm.png' becomes
        // 'ic_map_atm.png'.
        html = html.replace("{ICON}", detail.get("icon").toString().equals("") ? "" :
                String.format("style=\"%s background-image: url(file:///android_res/drawable/%s) \"",
                        "padding-left : 28px; background-color : transparent; background-repeat : no-repeat; background-attachment : scroll; background-position : 0 2px; background-size: 20px 20px;",
                        detail.get("icon").toString().replace("icon-", "ic_map_").replace("-", "_"))
        );

        // Contacts
        String contact = detail.get("contact").toString();
        String content = "";
        // Each section below is added only when its value is non-empty, and the email and web
        // links appear only inside the contact section. The tel: link drops spaces and turns '('
        // into '+' and ')' into '-': '(123) 4567 8901' becomes 'tel:+123-45678901'.
        if (!contact.equals("")) {
            String html_contact = String.format("<a href='%s'>%s</a>", String.format("tel:%s", contact.replace(" ", "")).replace("(", "+").replace(")", "-"), contact);
            String email = detail.get("email").toString();
            if (!email.equals("")) {
                html_contact += String.format("<a class='email' href='mailto:%s'><img src='email.png'></a>", email);
            }
            String web = detail.get("web").toString();
            if (!web.equals("")) {
                html_contact += String.format("<a class='web' href='%s'><img src='website.png'></a>", web);
            }

            html_contact = String.format("<div class='label'>%s</div><div class='info'>%s</div>", context.getResources().getString(R.string.map_detail_contact), html_contact);
            content += String.format("<div class='content'>%s</div>", html_contact);
        }

        // Addresses
        if (!detail.get("address").toString().equals("")) {
            String addr = String.format("<div class='label'>%s</div><div class='info'>%s</div>", context.getResources().getString(R.string.map_detail_address), detail.get("address"));
            content += String.format("<div class='content'>%s</div>", addr);
        }

        // Opening times
        if (!detail.get("opening").toString().equals("")) {
            String opening = detail.get("opening").toString();
            // A value starting with 'http' becomes a link to itself; any other text is shown as it
            // is.
            if (opening.indexOf("http") == 0) {
                opening = String.format("<a href='%s'>%s</a>", opening, opening);
            }
            opening = String.format("<div class='label'>%s</div><div class='info'>%s</div>", context.getResources().getString(R.string.map_detail_opening), opening);
            content += String.format("<div class='content'>%s</div>", opening);
        }

        // More details
        if (!detail.get("hiring").toString().equals("")) {
            String link = detail.get("hiring").toString();
            String details = String.format("<a href='%s'><div class='details'>%s</div></a>", link, link);
            details = String.format("<div class='label'>%s</div><div class='info'>%s</div>", context.getResources().getString(R.string.map_detail_detail), details);
            content += String.format("<div class='content'>%s</div>", details);
        }

        // Routes
        if (!detail.get("route").toString().equals("")) {
            String routes = String.format("<div class='label'>%s</div><div class='info'>%s</div>", context.getResources().getString(R.string.map_detail_route), detail.get("route").toString());
            content += String.format("<div class='content'>%s</div>", routes);
        }

        // Photo
        if (!detail.get("thumbnail").toString().equals("")) {
            // Shown only when a thumbnail exists; the thumbnail links to the full photo.
            String thumbnail = String.format("<a class='thumbnail' href='%s'><img src='%s'></a>", detail.get("photo").toString(), detail.get("thumbnail"));
            content += String.format("<div class='content'>%s</div>", thumbnail);
        }

        html = html.replace("{CONTENT}", content);
        return html;
    }

    /**
     * DIALOG_LOADING is the progress dialog and DIALOG_STORAGE_ERROR the load error dialog.
     */
    private class loadDataTask extends AsyncTask<Void,Void, Object[]> {

        //before load function
        @Override
        protected void onPreExecute() {
            // Show Progress Bar
            showDialog(DIALOG_LOADING);
        }


        @Override
        protected Object[] doInBackground(Void... params) {
            // Get XML Document
            Object[] result = new Object[]{null,null};

            try{
                // The map file is prepared before it is read, both for the current app language.
                XMLManager.InitialXMLFile("Map_New", GetApplicationLanguage());
                result[1] = XMLManager.GetXMLFile("Map_New", GetApplicationLanguage()); //~~ Open the XML Document~~//
            } catch (Exception ex){
                result[0] = ex;
                Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            removeDialog(DIALOG_LOADING);
            // On failure mapDocument keeps its earlier value, which may be null.
            if (result[0] != null){
                showDialog(DIALOG_STORAGE_ERROR);
            } else {
                removeDialog(DIALOG_LOADING);
                // The document is stored here on the UI thread before any preselected building or
                // route is shown, because both lookups query it.
                mapDocument = (Document)result[1];
                if (isSelected){
                    if (selectedBuilding.length() > 0){
                        ArrayList<HashMap<String, Object>> data = loadPlacemarksByBuidingCode(selectedBuilding);
                        addOverlays(data);
                    }
                    else if (selectedRoute.length() > 0){
                        showShuttleRoute(selectedRoute);
                    }
                }
            }
        }
    }
}
