/*
 * Shows a language-specific campus tile map limited to a bounding box. It draws the user's
 * location and a marker for each building that hosts an open day event. A background task collects
 * the building codes used by Event nodes in the ODayProgramme XML. It then selects the matching
 * placemark nodes from the Map_New XML and returns their code, title and coordinates. The UI
 * thread turns each one into its own balloon overlay, and tapping a balloon opens ODayProgramme
 * for that building. An optional BuildingCode extra preselects a marker, opening its balloon and
 * moving the map to it, and keeps the first location fix from moving the map.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import hk.edu.garderio.cuhkmobile.objects.ODayOverlayItem;
import hk.edu.garderio.cuhkmobile.ui.OSMBalloonItemizedOverlay;
import hk.edu.garderio.cuhkmobile.util.CUHKTileSource;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class ODayMap extends baseActivity {
	private MapView mapView;
	private MyLocationNewOverlay currentLocation;
	/**
	 * Empty means no building was requested; each placemark code is compared with it
	 * case-insensitively.
	 */
	private String selectedBuilding = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.oday_map);
        
        selectedBuilding = "";
        Intent passedIntent = getIntent();
        if ( passedIntent.hasExtra("BuildingCode") )
        	selectedBuilding = passedIntent.getStringExtra("BuildingCode");
        
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.ODayMapMain);
        
        // The map fills the space below the title view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        		RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.tvTitle);
        
        mapView = new MapView(this);
        mapView.setLayoutParams(params);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true); // Display zoom control
        mapView.setMultiTouchControls(true);  // Allow pinch to zoom (multi-touch)
        
        CUHKTileSource mapTiles;
        
        if(GetApplicationLanguage() == Common.ApplicationLanguage.EN){
        	mapTiles = new CUHKTileSource("CUHK_Map_EN", 17, 18, 256, ".png",
       			"https://www.garderio.edu.hk/english/images/campus/tile-map/");
        }else{
        	mapTiles = new CUHKTileSource("CUHK_Map_TC", 17, 18, 256, ".png",
        			"https://www.garderio.edu.hk/chinese/images/campus/tile-map/");
        }

       // Arguments are north, east, south and west in degrees; scrolling is limited to this box,
       // and the first-fix check below also uses it.
       final BoundingBox bBox = new BoundingBox(22.429, 114.215, 22.409, 114.197);
       mapView.setScrollableAreaLimitDouble(bBox);
       
       mapView.setTileSource(mapTiles);
       mapView.getController().setZoom(17);
       // This GeoPoint constructor takes integer microdegrees, so 22419915 means 22.419915
       // degrees.
       mapView.getController().setCenter(new GeoPoint(22419915,114206679));
       mapView.invalidate();
       relativeLayout.addView(mapView);

       // A final local lets the anonymous Runnable use the overlay; the field is set from it below
       // for onResume and onPause.
       final MyLocationNewOverlay currentLocation = new MyLocationNewOverlay(mapView);
       currentLocation.runOnFirstFix(new Runnable() { 
           public void run() {
            // The map follows the first fix only if it lies inside the box and no building was
            // preselected, so a preselected marker keeps the focus.
            if(bBox.contains(currentLocation.getMyLocation()) && selectedBuilding.equalsIgnoreCase("")){
                // The first fix runs on a worker thread; the map is moved on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mapView.getController().animateTo(currentLocation.getMyLocation());
                    }
                });
            }
           } 
       });
       mapView.getOverlays().add(currentLocation);
       this.currentLocation = currentLocation;
       mapView.invalidate();
       
       new loadDataTask().execute();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		 // onCreate always runs before onResume, so the field is already set here.
		 this.currentLocation.enableMyLocation();
	}
	 
	 @Override
	 public void onPause() {
		 super.onPause();
		 
		 this.currentLocation.disableMyLocation();
	 }
	
	 /**
	  * Balloon overlay of ODayOverlayItems; a balloon tap hides it and opens the programme list
	  * for that item's building, titled with the item's name.
	  */
	 public class CustomItemizedOverlay extends OSMBalloonItemizedOverlay<ODayOverlayItem> {

		    public CustomItemizedOverlay(List<ODayOverlayItem> pList, Drawable pDefaultMarker, MapView pMapView) {
		        super(pList, pDefaultMarker, pMapView);
		        
		    }
		    
		    @Override
		    protected boolean onBalloonTap(int index, ODayOverlayItem item) {

		        String title = item.getTitle();
		        String buildingCode = item.getBuildingCode();
		        hideBalloon();
		        Intent backIntent = new Intent(ODayMap.this, ODayProgramme.class);
				// Selects every Event with this building code; for example code ABC gives
				// //Event[@BuildingCode='ABC'].
				backIntent.putExtra("xPath", String.format("//Event[@BuildingCode='%s']", buildingCode));
				backIntent.putExtra("needInitial", true);
				backIntent.putExtra("title", title);
				startActivity(backIntent); 
				
		        return true;
		    }

	}
	 
	/**
	 * On return, slot 0 holds the exception if loading failed and slot 1 the list of placemark
	 * tables if it succeeded; exactly one is non-null.
	 */
	private class loadDataTask extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
		}
		
		@Override
		protected Object[] doInBackground(Void... arg0) {
			Object[] returnValue = new Object[2];
			returnValue[0] = null;
			returnValue[1] = null;
			
			try {
				// Both XML files are initialised for the current language before they are queried.
				XMLManager.InitialXMLFile("ODayProgramme", ODayMap.this.GetApplicationLanguage());
				XMLManager.InitialXMLFile("Map_New", ODayMap.this.GetApplicationLanguage());
				
				List<Node> programmes = XMLManager.GetXMLFile("ODayProgramme", ODayMap.this.GetApplicationLanguage())
						.selectNodes("//Event");
				
				// The Hashtable serves as a set, so a building with several events is listed once;
				// events with an empty code are skipped.
				Hashtable<String,String> events = new Hashtable<String,String>();
				for ( int i = 0; i < programmes.size(); i++ ) {
					Element programme = (Element) programmes.get(i);
					String buildingCode = programme.attributeValue("BuildingCode");
					if ( buildingCode.length() > 0 ) {
						events.put(buildingCode, "1");
					}
				}
				
				String mapCodes = "";
				Enumeration<String> keys = events.keys();
				while ( keys.hasMoreElements() ) {
					String key = keys.nextElement();
					// Builds an or-chain in the table's key order; for example codes A and B end
					// up as "@code = 'A' or @code = 'B' or false()".
					mapCodes += "@code = '" + key + "' or ";
				}
				// close the trailing " or ", which also keeps the predicate valid with no codes
				mapCodes += "false()";
				
				// Only placemarks whose code matches an event building are returned.
				List<Node> maps = XMLManager.GetXMLFile("Map_New", ODayMap.this.GetApplicationLanguage())
						.selectNodes("//placemark[" + mapCodes + "]");
				
				ArrayList<Hashtable<String,String>> eventMap = new ArrayList<Hashtable<String,String>>();
				for ( int i = 0; i < maps.size(); i++ ) {
					Element map = (Element) maps.get(i);
					Hashtable<String,String> ht = new Hashtable<String,String>();
					// Attribute strings are kept as they are; the coordinates are parsed later on
					// the UI thread.
					ht.put("code", map.attributeValue("code"));
					ht.put("name", map.attributeValue("title"));
					ht.put("lat", map.attributeValue("latitude"));
					ht.put("lng", map.attributeValue("longitude"));
					
					eventMap.add(ht);
				}
				
				returnValue[1] = eventMap;
			} catch (Exception e) {
				returnValue[0] = e;
				Log.e("exception", e.getClass().getName() + ": " + e.getMessage());
			}
			
			return returnValue;
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			removeDialog(DIALOG_LOADING);
			
			// A loading failure shows the storage error dialog and adds no markers.
			if ( result[0] != null ) {
				showDialog(DIALOG_STORAGE_ERROR);
			} else {
				
				
				for ( Hashtable<String,String> map : (ArrayList<Hashtable<String,String>>) result[1] ) {
				    // Degrees become integer microdegrees for the int GeoPoint constructor; for
				    // example 22.5 gives 22500000.
				    int lat = (int) (Double.valueOf(map.get("lat")) * 1e6);
				    int lng = (int) (Double.valueOf(map.get("lng")) * 1e6);
				    GeoPoint point = new GeoPoint(lat, lng);
				    ODayOverlayItem overlayitem = new ODayOverlayItem(point, map.get("name"), "", map.get("code"));
				    // Each placemark gets its own overlay holding a one-item list, so each balloon
				    // opens on its own.
				    List<ODayOverlayItem> overlayItemList = new ArrayList<ODayOverlayItem>();
				    overlayItemList.add(overlayitem);
				    
				    CustomItemizedOverlay customOverlay = new CustomItemizedOverlay(overlayItemList,
				    		getResources().getDrawable(R.drawable.ic_oday_marker), mapView);
				    
				    // For the preselected building, its item is the only one in this overlay, so
				    // onTap(0) opens its balloon before the map animates to the point.
				    if ( map.get("code").equalsIgnoreCase(selectedBuilding) ) {
				    	// open the balloon
				    	customOverlay.onTap(0);
				    	mapView.getController().animateTo(overlayitem.getPoint());
				    }
				    
				    mapView.getOverlays().add(customOverlay);
				}
				
				// Redraws once, after all marker overlays have been added.
				mapView.invalidate();
			}
	    }
	
	}
	
	 
}
