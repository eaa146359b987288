/*
 * Robolectric tests of the osmdroid campus map screen (map_osm) and its menu and search screens,
 * run against content served by the StandIn rule. openMap adds a tile to that content, serves it,
 * goes online, launches through splash and presses btnMap, then waits until map_osm.mapDocument is
 * loaded before any test step runs. The helpers read what the map shows. Balloons are found among
 * the MapView's children, marker titles come from CampusMapItemizedOverlayView overlays, and route
 * lines are counted from OSMLineItemizedOverlay overlays. Menu and search lists are read by
 * waiting for an adapter and building each row's tvTitle.
 */
package hk.edu.garderio.cuhkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.ui.CampusMapItemizedOverlayView;
import hk.edu.garderio.cuhkmobile.ui.OSMLineItemizedOverlay;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Campus map, map menu, map search, and the map's rules (routes, building codes, offline map data). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * JUnit makes a new rule instance for each test; files written into web.content() change what
	 * the app downloads, which the tests below use to feed it altered data.
	 */
	@Rule
	public StandIn web = new StandIn();

	/** Main (after splash seeds the settings), online, with the stand-in serving one placeholder tile for every English tile. */
	private AppDriver openMap() throws Exception {
		Path tiles = web.content().resolve("www.garderio.edu.hk/english/images/campus/tile-map");
		Files.createDirectories(tiles);
		// Files.copy throws if tile.png is already there, so openMap can run only once per test.
		Files.copy(Paths.get("stubs/content/www.garderio.edu.hk/english/images/campus/tile-map/tile.png"), tiles.resolve("tile.png"));
		web.serve();
		AppDriver.setOnline(true);
		AppDriver d = new AppDriver().launch().idle(1500).click("btnMap");
		// mapDocument is a static field; waiting on it keeps the menu and search steps from
		// running before the map data has loaded.
		AppDriver.until(d, () -> map_osm.mapDocument != null);
		return d;
	}

	static MapView map(AppDriver d) {
		// Searches the current activity's whole view tree, so the result is null when no MapView
		// is on screen.
		return find((ViewGroup) d.current().getWindow().getDecorView(), MapView.class);
	}

	private static <T> T find(ViewGroup g, Class<T> c) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			// Depth-first in child order: a matching view wins before its own children are
			// searched, and the first match anywhere is returned.
			Object f = c.isInstance(v) ? v : v instanceof ViewGroup ? find((ViewGroup) v, c) : null;
			if (f != null)
				return c.cast(f);
		}
		return null;
	}

	/** The open balloons as "title | snippet", and the last one's view. */
	static List<View> balloons(MapView map, List<String> texts) {
		List<View> out = new ArrayList<>();
		for (int i = 0; i < map.getChildCount(); i++) {
			View b = map.getChildAt(i);
			TextView title = b.findViewById(R.id.bubble_title), snippet = b.findViewById(R.id.bubble_description);
			// Only balloons have a bubble_title, which tells them apart from the MapView's other
			// children; the returned views line up with the texts added here.
			if (title != null) {
				out.add(b);
				// The snippet is added only when visible, giving entries like "Science Centre |
				// SC" or just a title.
				texts.add(title.getText() + (snippet.getVisibility() == View.VISIBLE ? " | " + snippet.getText() : ""));
			}
		}
		return out;
	}

	private static List<String> markers(MapView map, int[] lines) {
		List<String> titles = new ArrayList<>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof CampusMapItemizedOverlayView)
				titles.add(((CampusMapItemizedOverlayView<?>) o).getItem(0).getTitle());
			if (o instanceof OSMLineItemizedOverlay)
				lines[0]++;
		}
		return titles;
	}

	/** Taps a row of the menu once its list is loaded. */
	private static AppDriver pick(AppDriver d, int row) {
		// The menu loads its list after the screen opens, so the tap waits until the adapter is
		// set.
		AppDriver.until(d, () -> ((AdapterView<?>) d.view("lvLocationMenu")).getAdapter() != null);
		return d.item("lvLocationMenu", row);
	}

	static List<String> rows(AppDriver d, String list) {
		AppDriver.until(d, () -> ((AdapterView<?>) d.view(list)).getAdapter() != null);
		AdapterView<?> lv = (AdapterView<?>) d.view(list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(((TextView) ((View) lv.getAdapter().getView(i, null, lv)).findViewById(R.id.tvTitle)).getText().toString());
		return rows;
	}

	@Test
	public void campusMapShowsAPickWithItsBalloonAndDetailPageAndFetchesTiles() throws Exception {
		AppDriver d = openMap();
		MapView map = map(d);
		// The tile source is named by language, and the map opens at zoom 17 on the campus centre
		// with scrolling limited on both axes.
		assertEquals("CUHK_Map_EN", map.getTileProvider().getTileSource().name());
		assertEquals(17.0, map.getZoomLevelDouble(), 0.01);
		assertEquals(22.419915, map.getMapCenter().getLatitude(), 1e-4);
		assertTrue(map.isScrollableAreaLimitLatitude() && map.isScrollableAreaLimitLongitude());
		// The user-location overlay must stay first; markers and lines are added after it.
		assertTrue(map.getOverlays().get(0) instanceof MyLocationNewOverlay);

		// Row 2 of the building menu is the Science Centre, which comes back as one balloon and
		// one marker.
		pick(d.click("iBtnBuilding"), 2);
		List<String> texts = new ArrayList<>();
		View balloon = balloons(map, texts).get(0);
		assertEquals("[Science Centre | SC]", texts.toString());
		assertEquals("[Science Centre]", markers(map, new int[1]).toString());

		// Tapping the balloon opens webbrowser with the building's details as HTML in the
		// "content" extra.
		balloon.performClick();
		d.idle(200);
		Intent detail = d.current().getIntent();
		assertEquals(webbrowser.class, d.current().getClass());
		assertEquals("Science Centre", detail.getStringExtra("title"));
		String html = detail.getStringExtra("content");
		// The page must carry a tel: link, the opening hours and the building icon.
		assertTrue(html, html.contains("tel:+852-39430001") && html.contains("Mon - Fri 08:00 - 22:00") && html.contains("ic_map_bldg.png"));
		d.back();

		// Tiles are fetched when the map draws, into the folder that the offline map rules look for.
		map.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
		// Tiles land under the external files folder in osmdroid/tiles/<tile source name>/<zoom>,
		// which is the folder CheckOfflineMapData tests for.
		File cache = new File(AppDriver.app().getExternalFilesDir(null), "osmdroid/tiles/CUHK_Map_EN/17");
		AppDriver.until(d, cache::exists);
		assertTrue(Common.CheckOfflineMapData(Common.ApplicationLanguage.EN));
	}

	@Test
	public void mapMenuOpensNestedCategoriesFollowsLinksAndReturnsThePick() throws Exception {
		AppDriver d = openMap();
		MapView map = map(d);
		d.click("iBtnEntrance");
		// The entrance menu mixes a marker, a page link and a nested category.
		assertEquals("[North Gate, Visitor Information, Getting Around]", rows(d, "lvLocationMenu").toString());
		// Row 0 shows North Gate on the map; the menu is then reopened and row 1 opens its page,
		// whose address arrives in the "url" extra.
		pick(d.item("lvLocationMenu", 0).click("iBtnEntrance"), 1);
		assertEquals("https://www.garderio.edu.hk/english/campus/visitors.html", d.current().getIntent().getStringExtra("url"));
		// Row 2 is a category, so tapping it refills the same list with its children.
		d.back().item("lvLocationMenu", 2);
		assertEquals("[Shuttle Bus Timetable, Shuttle Bus Route 1, Shuttle Bus Route 1B, Shuttle Bus Route 2, Shuttle Bus Route 3, Holiday Route, All Bus Stops, University Station]",
				rows(d, "lvLocationMenu").toString());
		d.item("lvLocationMenu", 0);
		// Row 0 of that category leaves the app; d.outside records intents sent outside the app.
		assertEquals("https://transport.university.example/", d.outside.get(0).getDataString());
		d.item("lvLocationMenu", 1);
		assertEquals(map_osm.class, d.current().getClass());
		// A route pick shows its name and one marker per stop, with one line between each pair of
		// stops: 4 stops give 3 lines.
		assertEquals("Route 1", ((TextView) d.view("tvRouteName")).getText().toString());
		int[] lines = new int[1];
		assertEquals("[University Station, Science Centre, Residence Hall, North Gate]", markers(map, lines).toString());
		assertEquals(3, lines[0]);
		assertEquals(0, balloons(map, new ArrayList<>()).size()); // North Gate's balloon went with its marker

		d.click("iBtnFacility");
		assertEquals("[Daily Needs, Canteens, ATMs, Sports, Sports Venues, Libraries]", rows(d, "lvLocationMenu").toString());
		// Row 4, Sports Venues, is itself a category holding one place.
		d.item("lvLocationMenu", 4);
		assertEquals("[Swimming Pool]", rows(d, "lvLocationMenu").toString());
		d.item("lvLocationMenu", 0);
		assertEquals(map_osm.class, d.current().getClass());
		List<String> texts = new ArrayList<>();
		balloons(map, texts);
		assertTrue(texts.toString(), texts.contains("Swimming Pool | Sports Centre"));
		// The new pick replaces the route's markers and lines, leaving a single marker.
		assertEquals("[Swimming Pool]", markers(map, lines).toString());
	}

	@Test
	public void mapMenuLeavesOutWhatItsDataDoesNotHold() throws Exception {
		Path update = web.content().resolve("app.university.example/Mobile/XMLUpdater/EN/Map_New.xml");
		Files.createDirectories(update.getParent());
		// The served map document is raised to Version 2 and loses the landmarks group, the
		// transport category and the ent-north entry; the checks below only pass if the app uses
		// this copy instead of the bundled asset.
		Files.writeString(update, Files.readString(Paths.get("src/main/assets/en/Map_New.xml")).replace("Version=\"1\"", "Version=\"2\"")
				.replace("<item type=\"group\" expand=\"true\">landmarks</item>", "").replace("cat:transport", "cat:nowhere").replace(">ent-north<", ">nowhere<"));
		AppDriver d = openMap().click("iBtnLandmark");
		assertEquals(0, rows(d, "lvLocationMenu").size());
		// North Gate drops out of the entrance menu because the entry it names no longer exists.
		assertEquals("[Visitor Information, Getting Around]", rows(d.back().click("iBtnEntrance"), "lvLocationMenu").toString());
		// Getting Around now points to a missing category, so the menu stays open with an empty
		// list instead of failing.
		d.item("lvLocationMenu", 1);
		assertEquals(mapmenu.class, d.current().getClass());
		assertEquals(0, rows(d, "lvLocationMenu").size());
	}

	@Test
	public void mapSearchListsMatchesWithinGroupsAndReturnsThePick() throws Exception {
		AppDriver d = openMap().click("iBtnSearch");
		// Matching is by part of a name: "lab" finds two buildings.
		d.type("etSearch", "lab");
		assertEquals("[Engineering Building, Science Centre]", rows(d, "lvLocationMenu").toString());
		// Cancel empties both the field and the result list.
		d.click("btnCancel");
		assertEquals("", ((TextView) d.view("etSearch")).getText().toString());
		assertEquals(0, rows(d, "lvLocationMenu").size());
		// Matching ignores case: "LAKE" finds the Lake Pavilion.
		d.type("etSearch", "LAKE");
		assertEquals("[Lake Pavilion]", rows(d, "lvLocationMenu").toString());
		d.type("etSearch", "route 1");
		// "route 1" is also part of "Route 1B", so both routes match.
		assertEquals("[Shuttle Bus Route 1, Shuttle Bus Route 1B]", rows(d, "lvLocationMenu").toString());
		// Only bus stops are called "station", and their group is not searched.
		d.type("etSearch", "station");
		assertEquals(0, rows(d, "lvLocationMenu").size());
		// An empty result also raises a toast.
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());

		// Row 1 of the "lab" results is the Science Centre, shown with its balloon back on the
		// map.
		d.type("etSearch", "lab").item("lvLocationMenu", 1);
		assertEquals(map_osm.class, d.current().getClass());
		List<String> texts = new ArrayList<>();
		balloons(map(d), texts);
		assertEquals("[Science Centre | SC]", texts.toString());
	}

	@Test
	public void buildingCodeAndRoutePassedInShowOnTheMapOrTheNoRouteDialog() throws Exception {
		AppDriver.setOnline(true);
		// A BuildingCode extra opens the map straight on that building's balloon.
		AppDriver d = new AppDriver().launch().idle(1500).start(new Intent(AppDriver.app(), map_osm.class).putExtra("BuildingCode", "TB"));
		List<String> texts = new ArrayList<>();
		// The balloon appears only after the map data loads, so the test waits for it.
		AppDriver.until(d, () -> balloons(map(d), new ArrayList<>()).size() > 0);
		balloons(map(d), texts);
		assertEquals("[Teaching Building | TB]", texts.toString());

		// Segments are drawn in their order, not the document's: route 2 runs station, eb, lhc.
		d.start(new Intent(AppDriver.app(), map_osm.class).putExtra("Route", "2"));
		int[] lines = new int[1];
		AppDriver.until(d, () -> markers(map(d), new int[1]).size() > 0);
		assertEquals("[University Station, Engineering Building, Lecture Hall Complex]", markers(map(d), lines).toString());
		// Three stops joined in order give two lines.
		assertEquals(2, lines[0]);

		d.start(new Intent(AppDriver.app(), map_osm.class).putExtra("Route", "3"));
		// the loading dialog has a (hidden) positive button too, so wait for the route itself
		AppDriver.until(d, () -> ((TextView) d.view("tvRouteName")).getText().length() > 0);
		assertEquals("Route 3", ((TextView) d.view("tvRouteName")).getText().toString());
		// Route 3 has a name but no stops, so the map shows the shuttle_no_data dialog and no
		// markers.
		assertEquals(AppDriver.app().getString(R.string.shuttle_no_data), org.robolectric.Shadows.shadowOf(AppDriver.dialog()).getMessage().toString());
		assertEquals(0, markers(map(d), lines).size());
	}

	@Test
	public void offlineMapDataKeepsTheMapUsableOfflineAndIsDeletedOnceADayOnline() throws Exception {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver();
		// The English zoom-17 tile folder is what the offline rules check.
		File tiles = new File(AppDriver.app().getExternalFilesDir(null), "osmdroid/tiles/CUHK_Map_EN/17");
		d.launch().idle(1500);
		// Offline and with no map data, the map button is disabled.
		assertFalse(d.view("btnMap").isEnabled());
		assertTrue(tiles.mkdirs());
		d.start(main.class);
		// Creating the folder alone is enough; a restarted main enables the map button and drops
		// the dimming.
		assertTrue(d.view("btnMap").isEnabled());
		assertFalse(AppDriver.dimmed(d.view("btnMap")));
		d.click("btnMap").idle(300);
		assertEquals(map_osm.class, d.current().getClass());
		assertTrue(tiles.exists());

		// Online, the data goes only when the last update is more than a day old; then the time is reset.
		AppDriver.setOnline(true);
		long now = System.currentTimeMillis();
		// One hour old is under a day, so the folder is kept.
		SettingsManager.GetSettingManager().SetMapLastUpdateTime(Common.ApplicationLanguage.EN, now - 3600000L);
		d.start(map_osm.class);
		assertTrue(tiles.exists());
		SettingsManager.GetSettingManager().SetMapLastUpdateTime(Common.ApplicationLanguage.EN, now - 2 * 86400000L);
		d.start(map_osm.class);
		// Two days old removes the whole language folder, not just the zoom-17 folder.
		assertFalse(tiles.getParentFile().exists());
		// The reset time is at least the test's start time, so it was set during this start.
		assertTrue(SettingsManager.GetSettingManager().GetMapLastUpdateTime(Common.ApplicationLanguage.EN) >= now);
	}
}
