/*
 * Tests the open-day main, programme and map screens, plus CU50Activity's web page routing, under
 * Robolectric. openDay writes one newer info page into the served folder, launches the app, waits
 * out splash, starts ODayMain directly and waits for its poster. Copied files are checked in the
 * app's external oday folder. Programme rows are flattened into " / "-joined text, and map markers
 * and balloons are read through MapTest's helpers. Network state is switched with
 * AppDriver.setOnline between steps to reach the offline branches.
 */
package hk.edu.garderio.cuhkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

/** Open day main, open day programme, open day map, and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class ODayTest {
	/**
	 * No setup copies shared content; openDay writes the only served file and starts the server,
	 * and the web page test serves nothing.
	 */
	@Rule
	public StandIn web = new StandIn();

	/**
	 * The open-day screen (no screen of the app starts it; main's Info Day button opens a web page),
	 * after splash seeds the settings, with the stand-in holding a newer info_en.html (an hour old).
	 */
	private AppDriver openDay(boolean online) throws Exception {
		Path info = web.content().resolve("app.university.example/Mobile/StaticContent/info_en.html");
		Files.createDirectories(info.getParent());
		Files.write(info, "<p>Updated info</p>".getBytes());
		// The hour-old time lets a later open see the served file as older than the refresh
		// already done.
		Files.setLastModifiedTime(info, FileTime.fromMillis(System.currentTimeMillis() - 3600000L));
		web.serve();
		AppDriver.setOnline(online);
		// The 1500 ms idle lets splash seed the settings before ODayMain is started, bypassing
		// main.
		AppDriver d = new AppDriver().launch().idle(1500).start(ODayMain.class);
		AppDriver.until(d, () -> ((ImageView) d.view("ivOdayMain")).getDrawable() != null);
		return d;
	}

	private static File oday(String name) {
		// oday("") is the folder itself, used to count copied files.
		return new File(new File(AppDriver.app().getExternalFilesDir(null), "oday"), name);
	}

	private static String read(File f) throws Exception {
		// Decodes with the platform default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static List<String> rows(AppDriver d) {
		AppDriver.until(d, () -> ((AdapterView<?>) d.view("lvODayProgramme")).getAdapter() != null);
		AdapterView<?> lv = (AdapterView<?>) d.view("lvODayProgramme");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(lv.getAdapter().getView(i, null, lv), row);
			// Every visible text ends with " / ", so trim leaves rows like "Music /".
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void texts(View v, StringBuilder row) {
		// Hidden views are skipped, so header rows show only their name; line breaks become
		// spaces.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			row.append(((TextView) v).getText().toString().replace('\n', ' ')).append(" / ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), row);
	}

	private static List<ODayMap.CustomItemizedOverlay> markers(AppDriver d) {
		// More than one overlay is taken as the sign the markers are in; only
		// CustomItemizedOverlay ones are kept.
		AppDriver.until(d, () -> MapTest.map(d).getOverlays().size() > 1);
		List<ODayMap.CustomItemizedOverlay> out = new ArrayList<>();
		for (Overlay o : MapTest.map(d).getOverlays())
			if (o instanceof ODayMap.CustomItemizedOverlay)
				out.add((ODayMap.CustomItemizedOverlay) o);
		return out;
	}

	@Test
	public void openDayMainCopiesAndRefreshesItsFilesShowsThePosterAndOpensTabs() throws Exception {
		AppDriver d = openDay(true);
		// The folder holds exactly five files after the first open.
		assertEquals(5, oday("").list().length);
		// The served copy replaced the local one, since it was newer.
		assertEquals("<p>Updated info</p>", read(oday("info_en.html")));
		assertNotNull(((ImageView) d.view("ivOdayMain")).getDrawable());

		d.click("tabInfo");
		// The Info tab opens the local copy through a file URL.
		assertEquals("file://" + oday("info_en.html"), d.current().getIntent().getStringExtra("url"));
		d.back().click("tabProgramme");
		assertEquals(ODayProgramme.class, d.current().getClass());
		assertEquals("Programme", ((TextView) d.view("tvTitle")).getText().toString());
		d.back().click("tabMap");
		assertEquals(ODayMap.class, d.current().getClass());
		d.back();
		AppDriver.setOnline(false);
		d.click("tabMap");
		assertEquals(webbrowser.class, d.current().getClass());
		// Offline, the Map tab shows the local map.html in the browser screen instead of ODayMap.
		assertEquals("file://" + oday("map.html"), d.current().getIntent().getStringExtra("url"));
	}

	@Test
	public void openDayFilesAreCopiedOnceAndRefreshedOnlyWhenTheServerHasNewer() throws Exception {
		AppDriver d = openDay(true);
		// Overwriting the local copies shows whether a second open copies or downloads again.
		Files.write(oday("map.html").toPath(), "kept".getBytes());
		Files.write(oday("info_en.html").toPath(), "local".getBytes());
		// The stand-in's file is older than the last refresh now, so it answers nothing.
		d.start(ODayMain.class);
		AppDriver.until(d, () -> ((ImageView) d.view("ivOdayMain")).getDrawable() != null);
		assertEquals("kept", read(oday("map.html")));
		assertEquals("local", read(oday("info_en.html")));
	}

	@Test
	public void programmeListsFacultiesThenEventsByProgramAndAnEventOpensTheMapAtItsBuilding() throws Exception {
		AppDriver d = openDay(true).click("tabProgramme");
		assertEquals("[Faculty of Science /, Faculty of Arts /]", rows(d).toString());
		d.item("lvODayProgramme", 1);
		assertEquals("Faculty of Arts", ((TextView) d.view("tvTitle")).getText().toString());
		// The Program header row comes first, then its events with time and location.
		assertEquals("[Music /, Music Showcase / 13:00 - 14:00 / Arts Building LT2 /, Admission Talk / 15:00 - 15:45 / Arts Building LT2 /]", rows(d).toString());
		d.back().item("lvODayProgramme", 0);
		List<String> rows = rows(d);
		// Science has eight rows; an event with no program is listed before the program groups.
		assertEquals(8, rows.size());
		assertEquals("Meet the Students (online) / 09:30 - 10:00 / Online /", rows.get(0));
		assertEquals("[Physics /, Welcome Talk / 10:00 - 10:30 / Science Centre Lecture Theatre 1 /, Laboratory Tour / 11:00 - 12:00 / Science Centre Room 101 /, Chemistry /]",
				rows.subList(1, 5).toString());

		// An event without a building stays here; one with a building opens the map there.
		d.item("lvODayProgramme", 0);
		assertEquals(ODayProgramme.class, d.current().getClass());
		d.item("lvODayProgramme", 2);
		// Row 2, the Welcome Talk, names a building, so the map opens with that building's
		// balloon.
		assertEquals(ODayMap.class, d.current().getClass());
		List<String> texts = new ArrayList<>();
		AppDriver.until(d, () -> MapTest.balloons(MapTest.map(d), new ArrayList<>()).size() > 0);
		MapTest.balloons(MapTest.map(d), texts);
		assertEquals("[Science Centre]", texts.toString());
		// Offline, an event opens nothing.
		d.back();
		AppDriver.setOnline(false);
		// Row 7 is past the rows checked above; offline, tapping it leaves the programme screen in
		// place.
		d.item("lvODayProgramme", 7);
		assertEquals(ODayProgramme.class, d.current().getClass());
	}

	@Test
	public void programmeListsAnUntimedEntryThatStandsTwiceOnce() throws Exception {
		Path update = web.content().resolve("app.university.example/Mobile/XMLUpdater/EN/ODayProgramme.xml");
		Files.createDirectories(update.getParent());
		// A version 2 file under XMLUpdater replaces the programme: Arts appears twice, and the
		// event has empty BuildingCode and Program.
		Files.write(update, ("<ODay Version=\"2\"><Faculty Name=\"Arts\"/><Faculty Name=\"Arts\"/><Faculty Name=\"Science\">"
				+ "<Event Name=\"Talk\" Time=\"10:00\" Location=\"LT1\" BuildingCode=\"\" Program=\"\"/></Faculty></ODay>").getBytes());
		AppDriver d = openDay(true).click("tabProgramme");
		// The repeated Arts faculty is listed once.
		assertEquals("[Arts /, Science /]", rows(d).toString());
		d.item("lvODayProgramme", 1);
		// An empty Program adds no header row above the event.
		assertEquals("[Talk / 10:00 / LT1 /]", rows(d).toString());
	}

	@Test
	public void openDayMapMovesToTheFirstFixOnCampus() throws Exception {
		AppDriver d = openDay(true).click("tabMap");
		markers(d);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.415);
		fix.setLongitude(114.2);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idles the main looper up to 100 times, about two seconds of sleep, until the centre
		// moves down to the fix; the sleep gives other threads time to run.
		for (int i = 0; i < 100 && MapTest.map(d).getMapCenter().getLatitude() > 22.4151; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// A tolerance of 1e-4 degrees allows for map rounding.
		assertEquals(22.415, MapTest.map(d).getMapCenter().getLatitude(), 1e-4);
		assertEquals(114.2, MapTest.map(d).getMapCenter().getLongitude(), 1e-4);
	}

	@Test
	public void openDayMapMarksBuildingsWithEventsAndABalloonTapListsTheirEvents() throws Exception {
		AppDriver d = openDay(true).click("tabMap");
		List<String> titles = new ArrayList<>();
		ODayMap.CustomItemizedOverlay arts = null;
		for (ODayMap.CustomItemizedOverlay o : markers(d)) {
			titles.add(o.getItem(0).getTitle());
			// Each overlay holds one building as item 0; the code AB selects the Arts Building.
			if (o.getItem(0).getBuildingCode().equals("AB"))
				arts = o;
		}
		java.util.Collections.sort(titles);
		assertEquals("[Arts Building, Science Centre, Teaching Building]", titles.toString());
		List<String> texts = new ArrayList<>();
		// No balloon shows until a marker is tapped.
		assertEquals(0, MapTest.balloons(MapTest.map(d), texts).size());

		arts.onTap(0);
		View balloon = MapTest.balloons(MapTest.map(d), texts).get(0);
		assertEquals("[Arts Building]", texts.toString());
		// Tapping the balloon opens the programme filtered to that building, titled with its name.
		balloon.performClick();
		d.idle(300);
		assertEquals(ODayProgramme.class, d.current().getClass());
		assertEquals("Arts Building", ((TextView) d.view("tvTitle")).getText().toString());
		assertEquals("[Music /, Music Showcase / 13:00 - 14:00 / Arts Building LT2 /, Admission Talk / 15:00 - 15:45 / Arts Building LT2 /]", rows(d).toString());
	}

	@Test
	public void webPageScreenKeepsItsOwnPagesAndRoutesOtherLinks() throws Exception {
		AppDriver d = new AppDriver().launch().idle(1500);
		String home = CU50Activity.HOST_PREFIX + "/index.html";
		d.start(new Intent(AppDriver.app(), CU50Activity.class).putExtra(CU50Activity.INTENT_EXTRA_NAME, home));
		WebView web = (WebView) d.view("oday_webview");
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Pages under HOST_PREFIX stay in the WebView.
		assertFalse(client.shouldOverrideUrlLoading(web, CU50Activity.HOST_PREFIX + "/programme.html"));
		// Mail, phone, the site's email form and other sites all leave as ACTION_VIEW intents;
		// each idle records one, so index i matches out[i].
		String[] out = { "mailto:info@garderio.edu.hk", "tel:39430000", CU50Activity.HOST_PREFIX + "/email/form.html", "https://www.example.org/page.html" };
		for (int i = 0; i < out.length; i++) {
			assertTrue(out[i], client.shouldOverrideUrlLoading(web, out[i]));
			d.idle(100);
			assertEquals(Intent.ACTION_VIEW, d.outside.get(i).getAction());
			assertEquals(out[i], d.outside.get(i).getDataString());
		}
		assertEquals(CU50Activity.class, d.current().getClass());

		// The video scheme is rewritten to http and played in VideoViewActivity.
		assertTrue(client.shouldOverrideUrlLoading(web, "video://itunes.garderio.edu.hk/open-day.mp4"));
		d.idle(200);
		assertEquals(VideoViewActivity.class, d.current().getClass());
		assertEquals("http://itunes.garderio.edu.hk/open-day.mp4", d.current().getIntent().getStringExtra(VideoViewActivity.INTENT_VIDEO_URL));
		d.back();
		assertEquals(CU50Activity.class, d.current().getClass());

		// back.html is caught and returns to main.
		assertTrue(client.shouldOverrideUrlLoading(web, CU50Activity.HOST_PREFIX + "/back.html"));
		d.idle(200);
		assertEquals(main.class, d.current().getClass());
	}
}
