/*
 * Each test starts from a fresh AppDriver, opens a screen by clicking main's buttons or starting
 * the activity directly, and taps rows by list position. The helpers below then read what the
 * screen shows: rows() waits for the background load and gives the row count, row() gives one
 * row's text, title() gives the screen title and message() gives the open dialog's text. Intents
 * that leave the app are checked through AppDriver.outside. Most tests go offline first, and only
 * the last one turns the network on after placing an update file under web.content().
 */
package hk.edu.garderio.cuhkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.DBManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Contact directory, classroom finder, new student, JUPAS admission, about, and the bundled data update. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryInfoTest {
	/**
	 * Only the last test uses this rule: it writes an update file under content() at a
	 * host-and-path layout and calls serve() before the app goes online.
	 */
	@Rule
	public StandIn web = new StandIn();

	/** Waits for a list screen's background load, then gives its row count. */
	static int rows(AppDriver d, String list) {
		// The view is looked up again on each poll, since a tap can replace the current activity
		// while the load runs; after about 15 s with no adapter, until() throws an AssertionError.
		AppDriver.until(d, () -> ((AdapterView<?>) d.view(list)).getAdapter() != null);
		return ((AdapterView<?>) d.view(list)).getAdapter().getCount();
	}

	static String row(AppDriver d, String list, int pos) {
		AdapterView<?> v = (AdapterView<?>) d.view(list);
		StringBuilder out = new StringBuilder();
		// Builds the row fresh with a null convertView, so the text comes from what the adapter
		// gives for that position rather than from a row already laid out on screen.
		texts(v.getAdapter().getView(pos, null, v), out);
		return out.toString().trim();
	}

	/**
	 * Unlike AppDriver's texts, this skips hidden views and joins texts with spaces, so a name
	 * view and a number view read "Office of the Dean of Science 3943 0020 " and row() trims the
	 * last space.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	static String title(AppDriver d) {
		return ((TextView) d.view("tvTitle")).getText().toString();
	}

	static String message() {
		// Needs a showing AlertDialog, because AppDriver.dialog() returns null otherwise.
		return shadowOf(AppDriver.dialog()).getMessage().toString();
	}

	/** An app that takes the intent, so the package manager resolves it. */
	static void handler(Intent intent) {
		// The handler sits in another package, so the intent resolves as one that leaves the app;
		// with checkActivities(true), an intent that nothing resolves fails to start instead.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Handler";
		shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void contactDirectoryOpensLevelsAndCallsAUnit() {
		AppDriver.setOnline(false);
		// The path goes top level (3 rows), then row 1 "Faculties", then row 1 again into a
		// faculty whose first row is the dean's office, then row 1 "Department of Physics" with 2
		// rows.
		AppDriver d = new AppDriver().start(main.class).click("btnContact");
		assertEquals(3, rows(d, "lvContact"));
		d.item("lvContact", 1);
		assertEquals("Faculties", title(d));
		rows(d, "lvContact");
		d.item("lvContact", 1);
		rows(d, "lvContact");
		assertEquals("Office of the Dean of Science 3943 0020", row(d, "lvContact", 0));
		d.item("lvContact", 1);
		assertEquals(2, rows(d, "lvContact"));
		assertEquals("Department of Physics", title(d));

		// From here a start with no resolving activity fails; only the first number's call intent
		// gets a handler.
		shadowOf(AppDriver.app()).checkActivities(true);
		handler(new Intent(Intent.ACTION_CALL, Uri.parse("tel:39430021")));
		d.item("lvContact", 0);
		assertEquals("Call Physics General Office?", message());
		d.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("tel:39430021", d.outside.get(0).getData().toString());
		assertEquals(Intent.ACTION_CALL, d.outside.get(0).getAction());

		// no app places calls for the other number: the fail dialog shows
		d.item("lvContact", 1);
		assertEquals("Call Physics Teaching Laboratory?", message());
		d.answer(AlertDialog.BUTTON_POSITIVE);
		// The failed call adds nothing to outside: the only entry is still the first call.
		assertEquals(1, d.outside.size());
		assertEquals("This device cannot make phone calls.", message());
	}

	/** Types text into a search box and presses the soft keyboard's search key. */
	static void searchKey(AppDriver d, String text) {
		// d.type presses enter first and uses the search action only when the key is not handled;
		// this helper goes straight to the search action to cover that path.
		TextView box = (TextView) d.view("etSearch");
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		d.idle(200);
	}

	@Test
	public void contactSearchMatchesNamesInAnyCaseAndApostrophes() {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("btnContact");
		rows(d, "lvContact");
		// An empty query leaves the directory title; a real query becomes the result screen's
		// title, as "DEAN" shows next.
		d.type("etSearch", "");
		assertEquals("Contact Directory", title(d));
		d.type("etSearch", "DEAN");
		assertEquals("DEAN", title(d));
		assertEquals(3, rows(d, "lvContact"));
		// back() returns to the directory before each new search, because a search opens a result
		// screen. The trailing apostrophe in "students'" still matches one entry.
		d.back().type("etSearch", "students'");
		assertEquals(1, rows(d, "lvContact"));
		assertEquals("Dean of Students' Office 3943 0030", row(d, "lvContact", 0));
		d.back();
		searchKey(d, "physics");
		assertEquals("physics", title(d));
		assertEquals(3, rows(d, "lvContact"));
		d.back().type("etSearch", "zzz");
		assertEquals(0, rows(d, "lvContact"));
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());

		// the Traditional Chinese directory
		SettingsManager.GetSettingManager().SetLanguage("zh-TW");
		// The language set through the first driver's SettingsManager still holds after the new
		// driver clears the singleton, so the second directory loads in Traditional Chinese.
		d = new AppDriver().start(main.class).click("btnContact");
		rows(d, "lvContact");
		assertEquals("緊急及保安", row(d, "lvContact", 0));
		d.type("etSearch", "物理");
		assertEquals(3, rows(d, "lvContact"));
	}

	@Test
	public void classroomFinderListsRegionsBuildingsRoomsAndOpensTheMap() {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("btnClassroom");
		assertEquals(2, rows(d, "lvClassroom"));
		d.item("lvClassroom", 0);
		// five rooms, one row per building
		assertEquals(2, rows(d, "lvClassroom"));
		assertEquals("Science Centre", row(d, "lvClassroom", 0));
		d.item("lvClassroom", 0);
		assertEquals(3, rows(d, "lvClassroom"));
		assertEquals("Science Centre LT1 G/F", row(d, "lvClassroom", 0));
		// Offline, tapping a room leaves the classroom screen on top.
		d.item("lvClassroom", 1);
		assertEquals("classroom", d.current().getClass().getSimpleName());

		AppDriver.setOnline(true);
		// Online, the same tap opens map_osm and passes the room's building code in the
		// BuildingCode extra.
		d.item("lvClassroom", 1);
		assertEquals("map_osm", d.current().getClass().getSimpleName());
		assertEquals("SC", d.current().getIntent().getStringExtra("BuildingCode"));
	}

	@Test
	public void classroomSearchByNameOrCode() {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("btnClassroom");
		rows(d, "lvClassroom");
		d.type("etSearch", "lt");
		// "lt" matches the lecture theatres of both buildings, and "tb 208" matches a building
		// code followed by a room number.
		assertEquals(2, rows(d, "lvClassroom"));
		assertEquals("Teaching Building LT2 LG/F", row(d, "lvClassroom", 1));
		d.back().type("etSearch", "tb 208");
		assertEquals(1, rows(d, "lvClassroom"));
		assertEquals("Teaching Building Room 208 2/F", row(d, "lvClassroom", 0));
		d.back();
		searchKey(d, "sc 3");
		assertEquals("Science Centre Room 301 3/F", row(d, "lvClassroom", 0));
		d.back().type("etSearch", "nowhere");
		assertEquals(0, rows(d, "lvClassroom"));
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newStudentEntriesOpenTheirPages() {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("btnNewStudent");
		assertEquals(2, rows(d, "lvNewStudent"));
		d.item("lvNewStudent", 1);
		assertEquals("24 Hour Emotional Support Hotline", title(d));
		assertEquals("file:///android_asset/files/hotline_eng.htm", d.current().getIntent().getStringExtra("url"));

		SettingsManager.GetSettingManager().SetLanguage("zh-TW");
		d = new AppDriver().start(main.class).click("btnNewStudent");
		assertEquals("範例大學新生迎新網站", row(d, "lvNewStudent", 0));
		d.item("lvNewStudent", 0);
		assertEquals("file:///android_asset/files/ug_oritentation_chi.htm", d.current().getIntent().getStringExtra("url"));
	}

	@Test
	public void jupasAdmissionOpensPagesAndPdfs() throws Exception {
		// Started directly and without setOnline, so this test runs with whatever connectivity
		// Robolectric gives by default.
		AppDriver d = new AppDriver().start(jupasAdmission.class);
		assertEquals(7, rows(d, "lvJUPASInfo"));
		d.item("lvJUPASInfo", 2);
		assertEquals("file:///android_asset/JUPASInfo/File3e.htm", d.current().getIntent().getStringExtra("url"));
		d.back();

		// no PDF viewer: the file is copied, then the cannot-open dialog shows
		File pdf = new File(Common.GetExternalStorageRootFolder(), "File1e.pdf");
		d.item("lvJUPASInfo", 0);
		assertEquals("The PDF file cannot be opened. Please install a PDF reader.", message());
		// The PDF is copied to external storage before the open fails, and no intent goes out.
		assertTrue(pdf.length() > 0);
		assertTrue(d.outside.isEmpty());

		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(pdf), "application/pdf");
		handler(view);
		// With a viewer registered, the dialog is closed and the same row is tapped again, so the
		// view intent goes out with the copied file's URI and the PDF type.
		d.answer(AlertDialog.BUTTON_POSITIVE).item("lvJUPASInfo", 0);
		assertEquals(Uri.fromFile(pdf), d.outside.get(0).getData());
		assertEquals("application/pdf", d.outside.get(0).getType());
	}

	@Test
	public void aboutSwitchesLanguageAndMainFollows() {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("iBtnInfo");
		// Row 10 reads "1.0" followed by a newline. Row 1 keeps English, and row 2 switches to
		// zh-TW while staying on the info screen.
		assertEquals(12, rows(d, "lvInfo"));
		assertEquals("Language", row(d, "lvInfo", 0));
		assertTrue(row(d, "lvInfo", 10).startsWith("1.0\n"));
		d.item("lvInfo", 1);
		assertEquals("Language", row(d, "lvInfo", 0));
		d.item("lvInfo", 2);
		assertEquals("info", d.current().getClass().getSimpleName());
		assertEquals("語言", row(d, "lvInfo", 0));
		assertEquals("zh-TW", SettingsManager.GetSettingManager().GetLanguage());
		d.back();
		// main relabels its buttons after coming back from info, so its text follows the new
		// language.
		assertEquals("校曆", ((TextView) d.view("btnAlmanac")).getText().toString());
		d.click("iBtnInfo").item("lvInfo", 1);
		assertEquals("Language", row(d, "lvInfo", 0));
	}

	@Test
	public void aboutClearsCacheMailsAndOpensTheBadgeLink() throws Exception {
		AppDriver.setOnline(false);
		AppDriver d = new AppDriver().start(main.class).click("btnContact");
		rows(d, "lvContact");
		File stored = new File(Common.GetExternalStorageRootFolder(), "Contact_en.xml");
		assertTrue(stored.exists());
		// The event's range covers the June query window, so the events query returns non-null
		// before the cache clear and null after it.
		DBManager.GetDBManager().InsertEvent(1, "2026-01-01", "2026-12-31", "E", "T", "S", "", "", "");
		assertNotNull(DBManager.GetDBManager().GetCurrentEventsByLang(Common.ApplicationLanguage.EN, "2026-06-01", "2026-06-02"));
		// The negative answer keeps the stored file; only the positive answer deletes it.
		d.back().click("iBtnInfo").item("lvInfo", 4);
		assertEquals("Clear all downloaded and cached data?", message());
		d.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(stored.exists());
		d.item("lvInfo", 4).answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The cache has been cleared.", message());
		assertFalse(stored.exists());
		assertNull(DBManager.GetDBManager().GetCurrentEventsByLang(Common.ApplicationLanguage.EN, "2026-06-01", "2026-06-02"));

		// Clearing the cache sends nothing out, so the mail intent from row 8 is first in outside
		// and the link from row 11 is second.
		d.item("lvInfo", 8).item("lvInfo", 11);
		assertEquals(Intent.ACTION_SEND, d.outside.get(0).getAction());
		assertEquals("feedback@campusapp.example", d.outside.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Intent.ACTION_VIEW, d.outside.get(1).getAction());
		assertNotNull(d.outside.get(1).getData().getHost());
	}

	@Test
	public void bundledDataIsCopiedOnceThenUpdatedFromANewerVersion() throws Exception {
		Path content = web.content();
		Path update = content.resolve("app.university.example/Mobile/XMLUpdater/EN/Contact.xml");
		Files.createDirectories(update.getParent());
		// The update declares Version 2 with a single category, against the Version 1 data bundled
		// with the app.
		Files.write(update, "<ContactDirectory Version=\"2\"><Category name=\"Updated\"/></ContactDirectory>".getBytes(StandardCharsets.UTF_8));
		web.serve();

		AppDriver.setOnline(false);
		// Goes through the launcher activity, and idle(1500) gives the first screen time to start
		// main. Offline, the directory comes from the bundled copy, which has 3 rows.
		AppDriver d = new AppDriver().launch().idle(1500).click("btnContact");
		assertEquals(3, rows(d, "lvContact"));
		File stored = new File(Common.GetExternalStorageRootFolder(), "Contact_en.xml");
		assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("Version=\"1\""));

		AppDriver.setOnline(true);

		// Once online, reopening the directory fetches the Version 2 file, so only the "Updated"
		// row is left.
		d.back().click("btnContact");
		assertEquals(1, rows(d, "lvContact"));
		assertEquals("Updated", row(d, "lvContact", 0));

		// the same version again: the stand-in answers nothing and the stored file stays
		Files.write(update, "<ContactDirectory Version=\"2\"><Category name=\"Other\"/></ContactDirectory>".getBytes(StandardCharsets.UTF_8));
		// Reopening with the same version keeps the stored "Updated" data, not the new "Other"
		// category.
		d.back().click("btnContact");
		assertEquals("Updated", row(d, "lvContact", 0));
	}
}
