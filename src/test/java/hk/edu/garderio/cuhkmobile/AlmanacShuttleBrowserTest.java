/*
 * Robolectric tests that drive the almanac, shuttle timetable and web browser screens through
 * AppDriver. They use DirectoryInfoTest's helpers for list rows, dialog messages and intent
 * handlers. Each test writes its own Dates or Transport_New XML before the screen opens. Its dates
 * are built with day offsets, so the same assertions hold whatever day the suite runs. After each
 * click the tests idle or wait with AppDriver.until, so that loading has finished before anything
 * is checked.
 */
package hk.edu.garderio.cuhkmobile;

import static hk.edu.garderio.cuhkmobile.DirectoryInfoTest.handler;
import static hk.edu.garderio.cuhkmobile.DirectoryInfoTest.message;
import static hk.edu.garderio.cuhkmobile.DirectoryInfoTest.row;
import static hk.edu.garderio.cuhkmobile.DirectoryInfoTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.Common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Almanac, shuttle timetable and web browser. Data is written to storage relative to today. */
@RunWith(RobolectricTestRunner.class)
public class AlmanacShuttleBrowserTest {
	/** Puts a data file where XMLManager keeps its copy, so the bundled one is not used. */
	private static void store(String name, String xml) throws Exception {
		// The name gets an _en suffix: store("Dates", ...) writes Dates_en.xml in the storage root
		// folder.
		Files.write(new File(Common.GetExternalStorageRootFolder(), name + "_en.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Today moved by offset days, written as dd/MM/yyyy, the form the Period From and To
	 * attributes take. For example, day(-1) is yesterday.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(c.getTime());
	}

	private static String period(String type, int from, int to, String extra, String text) {
		// Builds one non-public Period element. The extra string is pasted into the tag as it is,
		// so it must start with a space, as the Link attribute in the exam test does.
		return "<Period Type=\"" + type + "\" From=\"" + day(from) + "\" To=\"" + day(to) + "\" isPublic=\"0\"" + extra + ">" + text + "</Period>";
	}

	private static String text(AppDriver d, String id) {
		return ((TextView) d.view(id)).getText().toString();
	}

	/** The grid cell of a day: month -1, 0 or 1 for the month before, the one shown, the one after. */
	private static View cell(AppDriver d, int month, int dayOfMonth) {
		TableLayout days = (TableLayout) d.view("days");
		// Rows 1 to 6 are searched as week rows. Rows that are not visible are skipped, so only
		// the cells of the weeks shown can match.
		for (int r = 1; r < 7; r++)
			for (int c = 0; c < 7 && days.getChildAt(r).getVisibility() == View.VISIBLE; c++) {
				View v = ((TableRow) days.getChildAt(r)).getChildAt(c);
				// Each cell's tag is an Object[] of the month offset and the day of month. This
				// tells a gray leading or trailing day apart from the same day number in the shown
				// month.
				Object[] tag = (Object[]) v.getTag();
				if (tag != null && (Integer) tag[0] == month && (Integer) tag[1] == dayOfMonth)
					return v;
			}
		throw new AssertionError("no cell " + dayOfMonth);
	}

	/**
	 * The day number's text colour, which the tests compare with event type colours such as
	 * R.color.course.
	 */
	private static int dayColour(View cell) {
		return ((TextView) cell.findViewById(R.id.tvCalendarDay)).getCurrentTextColor();
	}

	private static String month(int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, offset);
		return new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(c.getTime());
	}

	@Test
	public void almanacShowsTheMonthTodayAndTheDayList() throws Exception {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver();
		store("Dates", "<Dates Version=\"1\"><SpecialDates>" + period("Course", 0, 0, "", "Add and drop")
				+ "</SpecialDates><NonTeachingDays/></Dates>");
		// Opened from the main menu so that btnAlmanac is covered too. The one course period falls
		// on today, so it is the only entry listed for the selected day.
		d.start(main.class).click("btnAlmanac");
		assertEquals(1, rows(d, "lvCalendarEvents"));
		assertEquals("Add and drop", row(d, "lvCalendarEvents", 0));
		assertEquals(month(0), text(d, "tvCalendarTitle"));
		View today = cell(d, 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		// Today's cell is found in the shown month. It carries Today in its content description
		// and takes the course colour.
		assertTrue(today.getContentDescription().toString().contains("Today"));
		assertEquals(AppDriver.app().getColor(R.color.course), dayColour(today));

		// Next moves forward one month. The two Prev clicks then land one month before the current
		// month, as the title shows.
		d.click("iBtnNext");
		assertEquals(month(1), text(d, "tvCalendarTitle"));
		d.click("iBtnPrev").click("iBtnPrev");
		assertEquals(month(-1), text(d, "tvCalendarTitle"));

		// Help swaps the calendar for the legend, and a second click brings the calendar back.
		d.click("btnHelp");
		assertEquals(View.GONE, d.current().findViewById(R.id.viewCalendar).getVisibility());
		assertEquals(View.VISIBLE, d.current().findViewById(R.id.viewLegend).getVisibility());
		d.click("btnHelp");
		assertEquals(View.VISIBLE, d.view("viewCalendar").getVisibility());
	}

	@Test
	public void almanacShowsAPeriodLongerThanTheGrid() throws Exception {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver();
		// The term runs from 60 days ago to 60 days ahead. That covers the whole grid, so even the
		// 1st of the shown month carries the term colour.
		store("Dates", "<Dates Version=\"1\"><SpecialDates>" + period("Term", -60, 60, "", "Term 1") + "</SpecialDates><NonTeachingDays/></Dates>");
		d.start(almanac.class);
		assertEquals(1, rows(d, "lvCalendarEvents"));
		assertEquals("Term 1", row(d, "lvCalendarEvents", 0));
		assertEquals(AppDriver.app().getColor(R.color.term), dayColour(cell(d, 0, 1)));
	}

	@Test
	public void almanacDropsExamsOnSundaysAndHolidaysAndOpensLinks() throws Exception {
		// a Sunday s in the month shown, away from its edges: exams s-1 to s+2, a holiday on s+1
		Calendar s = Calendar.getInstance();
		// The first Sunday on or after the 8th falls between the 8th and the 14th. So s-1 and s+2
		// stay inside the shown month whatever its length.
		s.set(Calendar.DAY_OF_MONTH, 8);
		while (s.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			s.add(Calendar.DATE, 1);
		int sunday = s.get(Calendar.DAY_OF_MONTH);
		Calendar now = Calendar.getInstance();
		// Whole days from now to that Sunday. Rounding absorbs a daylight-saving hour and the
		// milliseconds between the two getInstance calls. For example, today the 3rd and s on the
		// 9th gives 6.
		int at = (int) Math.round((s.getTimeInMillis() - now.getTimeInMillis()) / 86400000.0);
		AppDriver.setOnline(true);
		AppDriver d = new AppDriver();
		// Exams run from the Saturday before s to the Tuesday after it. The holiday is the Monday,
		// and the linked open day is the Tuesday.
		store("Dates", "<Dates Version=\"1\"><SpecialDates>" + period("Exam", at - 1, at + 2, "", "Exams")
				+ period("Holiday", at + 1, at + 1, "", "Holiday") + period("Events", at + 2, at + 2, " Link=\"http://www.university.example/e\"", "Open day")
				+ "</SpecialDates><NonTeachingDays/></Dates>");
		d.start(almanac.class);
		// Waits until the Saturday cell shows its first event line, that is, until the events have
		// been placed on the grid.
		AppDriver.until(d, () -> cell(d, 0, sunday - 1).findViewById(R.id.tv1stCalendarEvent).getVisibility() == View.VISIBLE);

		assertEquals(AppDriver.app().getColor(R.color.exam), dayColour(cell(d, 0, sunday - 1)));
		// The exam period covers the Sunday, yet it is dropped there: the list is hidden and the
		// cell shows no event line.
		cell(d, 0, sunday).performClick();
		d.idle(100);
		assertEquals(View.GONE, d.view("lvCalendarEvents").getVisibility());
		assertEquals(View.GONE, cell(d, 0, sunday).findViewById(R.id.tv1stCalendarEvent).getVisibility());
		// On the Monday only the holiday is listed, so exams are dropped on holidays as well.
		cell(d, 0, sunday + 1).performClick();
		d.idle(100);
		assertEquals(1, rows(d, "lvCalendarEvents"));
		assertEquals("Holiday", row(d, "lvCalendarEvents", 0));
		// On the Tuesday the open day and the exams are both listed, with the exams second.
		cell(d, 0, sunday + 2).performClick();
		d.idle(100);
		assertEquals(2, rows(d, "lvCalendarEvents"));
		assertEquals("Exams", row(d, "lvCalendarEvents", 1));
		// Tapping the exam row sends nothing out. The open day row then sends out its Link, which
		// is the only outside intent.
		d.item("lvCalendarEvents", 1).item("lvCalendarEvents", 0);
		assertEquals(1, d.outside.size());
		assertEquals("http://www.university.example/e", d.outside.get(0).getData().toString());

		// a gray day moves to its month (a February of exactly four weeks has none)
		TableRow first = (TableRow) ((TableLayout) d.view("days")).getChildAt(1);
		// The day number of the first cell. Any value above 1 belongs to the month before.
		int lead = (Integer) ((Object[]) first.getChildAt(0).getTag())[1];
		if (lead > 1) {
			// Tapping that gray day selects it and moves the title back one month.
			cell(d, -1, lead).performClick();
			d.idle(100);
			assertEquals(month(-1), text(d, "tvCalendarTitle"));
		}
	}

	/** Waits until the timetable has loaded: a list, or the no-bus dialog. */
	private static AppDriver loaded(AppDriver d) {
		// Either condition ends the wait, because a time with no departures shows dialog 1 instead
		// of filling the list.
		AppDriver.until(d, () -> ((android.widget.ListView) d.view("lvShuttle")).getAdapter() != null
				|| Integer.valueOf(1).equals(shadowOf(d.current()).getLastShownDialogId()));
		return d;
	}

	private static void pick(AppDriver d, int hour, int minute) {
		d.click("tvShuttleTime");
		// The time is set and confirmed through the dialog's own positive button, then the test
		// idles while the list rebuilds.
		TimePickerDialog picker = (TimePickerDialog) AppDriver.dialog();
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle(200);
	}

	/**
	 * Builds one free Bus whose schedule link is named after it. The holiday and teaching
	 * arguments become its isHoliday and TeachingDaysOnly flags.
	 */
	private static String bus(String name, int holiday, int teaching, String routes) {
		return "<Bus Name=\"" + name + "\" Fee=\"Free\" Link=\"https://transport.university.example/en/" + name + ".html\" isHoliday=\""
				+ holiday + "\" TeachingDaysOnly=\"" + teaching + "\"><RouteGroup>" + routes + "</RouteGroup></Bus>";
	}

	@Test
	public void shuttleListsDeparturesWithinTheHourOfTheChosenTime() throws Exception {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver();
		// Today is marked a public holiday, so only the bus with isHoliday 1 applies.
		store("Dates", "<Dates Version=\"1\"><SpecialDates><Period Type=\"Holiday\" From=\"" + day(0) + "\" To=\"" + day(0)
				+ "\" isPublic=\"1\">Holiday</Period></SpecialDates><NonTeachingDays/></Dates>");
		store("Transport_New", "<BusRoute Version=\"1\">" + bus("Weekday", 0, 0, "<Route RouteID=\"1\"><Time>1210</Time><Stop>A</Stop></Route>")
				+ bus("Holiday", 1, 0, "<Route RouteID=\"3\"><Time>1200</Time><Stop>Hall</Stop><Stop>Station</Stop></Route>"
						+ "<Route><Time>1300</Time><Stop>Hall</Stop></Route>") + "</BusRoute>");
		loaded(d.start(main.class).click("btnBus"));
		assertEquals("bus", d.current().getClass().getSimpleName());
		// At 12:00 the Holiday bus's 12:00 departure is listed under a header row that shows the
		// fee. Its 13:00 route is not listed, and neither is the weekday bus. Stops are joined by
		// an arrow and a line break.
		pick(d, 12, 0);
		assertEquals("12:00", text(d, "tvShuttleTime"));
		assertEquals(2, rows(d, "lvShuttle"));
		assertEquals("Holiday (Free)", row(d, "lvShuttle", 0));
		assertEquals("Route 3 12:00 Hall \u2192\nStation", row(d, "lvShuttle", 1));

		// Nothing departs at 02:30, so the list is hidden and the no-service message shows.
		pick(d, 2, 30);
		assertEquals(View.GONE, d.view("lvShuttle").getVisibility());
		assertEquals("There is no shuttle bus service at this time.", message());

		// After the dialog is dismissed, the reminder button loads a bundled page. After going
		// back, the adverse weather button opens a screen with that title.
		d.answer(AlertDialog.BUTTON_POSITIVE).click("btnShuttleWarmReminder");
		assertEquals("file:///android_asset/files/reminder_eng.htm", shadowOf((WebView) d.view("webview")).getLastLoadedUrl());
		d.back().click("btnShuttleAdverseWeather");
		assertEquals("Adverse Weather Arrangements", text(d, "tvTitle"));
	}

	@Test
	public void shuttleListsADepartureWhoseStopsAreAllFilteredOut() throws Exception {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver();
		store("Dates", "<Dates Version=\"1\"><SpecialDates/><NonTeachingDays/></Dates>");
		// The route's only stop has Time 1300. The 12:10 departure is still listed, as the time
		// alone.
		String route = "<Route><Time>1210</Time><Stop Time=\"1300\">Late</Stop></Route>";
		store("Transport_New", "<BusRoute Version=\"1\">" + bus("Weekday", 0, 0, route) + bus("Holiday", 1, 0, route) + "</BusRoute>");
		loaded(d.start(main.class).click("btnBus"));
		pick(d, 12, 0);
		assertEquals(2, rows(d, "lvShuttle"));
		assertEquals("12:10", row(d, "lvShuttle", 1));
	}

	@Test
	public void shuttleFiltersByDayAndOffersMapAndSchedule() throws Exception {
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean sunday = weekday == Calendar.SUNDAY;
		// NA takes a day-of-week number. weekday % 7 + 1 is the next day: for example, Saturday 7
		// gives Sunday 1. So the Today stop runs today and NotToday does not.
		String routes = "<Route RouteID=\"1\" HasData=\"1\"><Time NA=\"" + weekday + "\">1200</Time><Time>1215</Time><Stop>A</Stop>"
				+ "<Stop NA=\"" + weekday + "\">NotToday</Stop><Stop NA=\"" + (weekday % 7 + 1) + "\">Today</Stop><Stop Time=\"1215\">Quarter</Stop>"
				+ "<Stop Time=\"1200\">Noon</Stop><Stop TeachingDaysOnly=\"1\">Teaching</Stop><Stop TeachingDaysOnly=\"0\">Break</Stop></Route>"
				+ "<Route NA=\"" + weekday + "\"><Time>1220</Time><Stop>Skipped</Stop></Route>"
				+ "<Route RouteID=\"3\" HasData=\"0\"><Time>1230</Time><Stop>B</Stop></Route><Route><Time>1240</Time><Stop>C</Stop></Route>";
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver();
		// a non-teaching day: weekday buses that run off teaching days, or holiday buses on a Sunday
		store("Dates", "<Dates Version=\"1\"><SpecialDates/><NonTeachingDays><Period From=\"" + day(0) + "\" To=\"" + day(0)
				+ "\">Break</Period></NonTeachingDays></Dates>");
		// Teaching buses do not run on this non-teaching day. Regular gets the holiday flag that
		// matches today and Other gets the opposite one, so only Regular is listed.
		store("Transport_New", "<BusRoute Version=\"1\">" + bus("Teaching", 0, 1, "<Route><Time>1205</Time><Stop>T</Stop></Route>")
				+ bus("Regular", sunday ? 1 : 0, 0, routes) + bus("Other", sunday ? 0 : 1, 0, "<Route><Time>1205</Time><Stop>O</Stop></Route>") + "</BusRoute>");
		loaded(d.start(main.class).click("btnBus"));
		AppDriver.setOnline(true);
		pick(d, 12, 0);
		// The four rows are the header, route 1 at 12:15 (its 12:00 time is NA today), route 3 at
		// 12:30 and the unnamed 12:40 route. The NA route is dropped. Noon and Teaching leave
		// route 1's stops.
		assertEquals(4, rows(d, "lvShuttle"));
		assertEquals("Regular (Free)", row(d, "lvShuttle", 0));
		assertEquals("Route 1 12:15 A \u2192\nToday \u2192\nQuarter \u2192\nBreak", row(d, "lvShuttle", 1));

		// A route row opens a choice dialog. Choice 0 on route 1, which has HasData 1, opens the
		// route map with the route id in the Route extra.
		d.item("lvShuttle", 1).answer(0);
		assertEquals("map_osm", d.current().getClass().getSimpleName());
		assertEquals("1", d.current().getIntent().getStringExtra("Route"));
		// Route 3 has HasData 0, so its map choice shows a message instead. Choice 1 opens the
		// bus's Link in the url extra.
		d.back().item("lvShuttle", 2).answer(0);
		assertEquals("No route map is available for this route.", message());
		d.answer(AlertDialog.BUTTON_POSITIVE).item("lvShuttle", 2).answer(1);
		assertEquals("https://transport.university.example/en/Regular.html", d.current().getIntent().getStringExtra("url"));
		// The route without a RouteID opens the browser at once, with no choice dialog.
		d.back().item("lvShuttle", 3);
		assertEquals("webbrowser", d.current().getClass().getSimpleName());
	}

	private static void backKey(AppDriver d) {
		// A down and an up event, as a real key press gives, then an idle so the page change or
		// the finish completes.
		d.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		d.idle(200);
	}

	@Test
	public void browserSendsLinksOutAndWalksBackThroughItsPages() {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("btnNewStudent");
		rows(d, "lvNewStudent");
		d.item("lvNewStudent", 0);
		WebView web = (WebView) d.view("webview");
		assertEquals("file:///android_asset/files/ug_oritentation_eng.htm", shadowOf(web).getLastLoadedUrl());
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// Each link goes to the web view client. mailto goes out as SENDTO, http as VIEW and tel
		// as DIAL with the number kept, recorded in that order.
		for (String link : new String[] { "mailto:orientation@university.example", "http://www.orientation.university.example/", "tel:39430050" }) {
			client.shouldOverrideUrlLoading(web, link);
			d.idle(100);
		}
		assertEquals(Intent.ACTION_SENDTO, d.outside.get(0).getAction());
		assertEquals(Intent.ACTION_VIEW, d.outside.get(1).getAction());
		assertEquals(Intent.ACTION_DIAL, d.outside.get(2).getAction());
		assertEquals("tel:39430050", d.outside.get(2).getData().toString());

		// the page history as the web engine keeps it
		shadowOf(web).pushEntryToHistory(web.getOriginalUrl());
		// A bundled file link stays inside the web view and becomes the current page. It is pushed
		// into the shadow history the way a real load would add it.
		client.shouldOverrideUrlLoading(web, "file:///android_asset/files/hotline_eng.htm");
		shadowOf(web).pushEntryToHistory(web.getOriginalUrl());
		assertEquals("file:///android_asset/files/hotline_eng.htm", web.getOriginalUrl());
		// The first back key returns to the previous page. The second, with no page history left,
		// leaves the browser for the new student screen.
		backKey(d);
		assertEquals("file:///android_asset/files/ug_oritentation_eng.htm", web.getOriginalUrl());
		backKey(d);
		assertEquals("newStudent", d.current().getClass().getSimpleName());
	}

	@Test
	public void browserHandlesPdfJpgContentAndJupasPdfs() throws Exception {
		// A pdf url is shown through the Google Docs viewer, with the original url appended.
		AppDriver d = new AppDriver().start(new Intent(AppDriver.app(), webbrowser.class).putExtra("url", "http://www.university.example/a.pdf"));
		assertEquals("https://docs.google.com/gview?embedded=true&url=http://www.university.example/a.pdf",
				shadowOf((WebView) d.view("webview")).getLastLoadedUrl());
		// An upper-case .JPG url is wrapped in a full-width img tag.
		d.start(new Intent(AppDriver.app(), webbrowser.class).putExtra("url", "http://www.university.example/a.JPG"));
		assertEquals("<img src=\"http://www.university.example/a.JPG\" width=\"100%\" />", shadowOf((WebView) d.view("webview")).getLastLoadData().data);
		// Content given with a title is loaded as data, with the bundled files folder as its base
		// url.
		d.start(new Intent(AppDriver.app(), webbrowser.class).putExtra("title", "Hall").putExtra("content", "<p>Hall</p>"));
		assertEquals("file:///android_asset/files/", shadowOf((WebView) d.view("webview")).getLastLoadDataWithBaseURL().baseUrl);

		WebView web = (WebView) d.view("webview");
		File pdf = new File(Common.GetExternalStorageRootFolder(), "File2c.pdf");
		// The JUPAS pdf link copies the bundled file to storage and asks for a viewer. With none
		// installed the message shows, but the copy is already written.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/JUPASInfo/File2c.pdf");
		d.idle(100);
		assertEquals("The PDF file cannot be opened. Please install a PDF reader.", message());
		assertTrue(pdf.length() > 0);
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(pdf), "application/pdf");
		// Registers a handler for a pdf view of that file, so the same link is then sent out to
		// it.
		handler(view);
		d.answer(AlertDialog.BUTTON_POSITIVE);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/JUPASInfo/File2c.pdf");
		d.idle(100);
		assertEquals(Uri.fromFile(pdf), d.outside.get(0).getData());
	}
}
