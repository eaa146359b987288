/*
 * Drives the news and events screens end to end under Robolectric, with feeds and images served
 * from files that start copies into each test's temporary folder. Each test first edits those
 * copies or seeds DBManager, then opens a screen through AppDriver. It waits with AppDriver.until
 * for the list's adapter and reads rows back as joined text through row and texts. The
 * SettingsManager language set before launch decides which feed's titles show, and link taps are
 * checked on d.outside.
 */
package hk.edu.garderio.cuhkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.util.DBManager;
import hk.edu.garderio.cuhkmobile.util.DateTimeManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** News press and features tabs, press search, detail reader, events; against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsEventsTest {
	/**
	 * The rule's folder exists before start runs; its after stops the server before the folder is
	 * deleted.
	 */
	@Rule
	public StandIn web = new StandIn();
	/**
	 * Root of the served files; tests rewrite feeds here before launching to change what the app
	 * downloads.
	 */
	private Path content;

	/** Copies the tests' stand-in content (src/test/resources/standin) into the rule's folder and serves it as the app's proxy. */
	static void serve(StandIn web) throws Exception {
		Path folder = web.content();
		// Paths.get on the resource URI needs the resources to be plain files on disk rather than
		// packed in an archive.
		Path from = Paths.get(NewsEventsTest.class.getResource("/standin").toURI());
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk also yields directories, so only files are copied; the cast lets the
			// stream feed a for-each loop while the try still closes it.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p)) {
					// Resolving the relative path as a string, such as
					// press.example/en/press_rss3, avoids mixing Path objects from two file
					// systems.
					Path to = folder.resolve(from.relativize(p).toString());
					Files.createDirectories(to.getParent());
					// Files.copy without options throws if the target exists, so serve works only
					// once per fresh folder.
					Files.copy(p, to);
				}
		}
		// The server starts only after every file is in place, so the first request cannot miss
		// one.
		web.serve();
		AppDriver.setOnline(true);
	}

	/** Starts the app in a language, lets splash open main and taps a main-menu button. */
	static AppDriver open(AppDriver d, String language, String button) {
		// Set before launch so the screens read the language as they start.
		SettingsManager.GetSettingManager().SetLanguage(language);
		// The 1200 ms idle gives splash time to hand over to main before the button, named by its
		// id string, is clicked.
		return d.launch().idle(1200).click(button);
	}

	/**
	 * Wait condition: true once the named list has any adapter, even an empty one.
	 */
	static boolean filled(AppDriver d, String list) {
		return ((AdapterView<?>) d.view(list)).getAdapter() != null;
	}

	/** The texts of row i, joined by " | ". */
	static String row(AdapterView<?> list, int i) {
		StringBuilder b = new StringBuilder();
		// A null convertView makes the adapter build a fresh row; its non-empty texts come back in
		// depth-first order, for example "Lab opens | 15-12-2026".
		texts(list.getAdapter().getView(i, null, list), b);
		return b.toString();
	}

	private static void texts(android.view.View v, StringBuilder b) {
		// Empty texts are skipped, so blank fields add no separator; " | " goes only between two
		// non-empty texts.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(b.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				texts(((android.view.ViewGroup) v).getChildAt(i), b);
	}

	static Bitmap image(android.view.View row, int id) {
		// Assumes the thumbnail holds a BitmapDrawable; any other drawable makes the cast throw.
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	@Before
	public void start() throws Exception {
		content = web.content();
		// content is read before serve copies into it; the tests only use it after this.
		serve(web);
	}

	@Test
	public void pressTabPairsTheEnglishFeedWithTheChineseOneAndOpensTheLink() {
		AppDriver d = open(new AppDriver(), "zh-TW", "btnNews");
		AppDriver.until(d, () -> filled(d, "lvPress"));
		ListView press = (ListView) d.view("lvPress");
		// Each item appears in both feeds, so both pair up.
		assertEquals(2, press.getAdapter().getCount());
		// title and link from the Chinese feed; id, date and thumbnail from the English one
		assertEquals("實驗室啟用 | 15-12-2026", row(press, 0));
		assertEquals("校董會會議 | 01-12-2026", row(press, 1));
		Bitmap thumbnail = image(press.getAdapter().getView(0, null, press), R.id.ivItemThumbnail);
		// 420 by 280 is the size of the served image as decoded.
		assertEquals(420, thumbnail.getWidth());
		assertEquals(280, thumbnail.getHeight());
		// Row 1 is the board meeting; the tap sends that item's Chinese link outside the app.
		d.item("lvPress", 1);
		assertEquals("https://press.example/tc/8", d.outside.get(0).getDataString());
	}

	@Test
	public void pressThumbnailThatFailsToLoadShowsTheNewspaperIcon() throws Exception {
		Path feed = content.resolve("press.example/en/press_rss3");
		// Pointing the English feed's image at a file the server lacks makes the thumbnail
		// download fail.
		Files.writeString(feed, Files.readString(feed).replace("Mobile/p.png", "Mobile/gone.png"));
		AppDriver d = open(new AppDriver(), "en", "btnNews");
		AppDriver.until(d, () -> filled(d, "lvPress"));
		ListView press = (ListView) d.view("lvPress");
		assertEquals(2, press.getAdapter().getCount());
		assertEquals("Lab opens | 15-12-2026", row(press, 0));
		Bitmap newspaper = BitmapFactory.decodeResource(d.current().getResources(), R.drawable.ic_news_newspaper);
		// Widths are compared because two decoded bitmaps are never the same object; matching the
		// placeholder's width shows it replaced the image.
		assertEquals(newspaper.getWidth(), image(press.getAdapter().getView(0, null, press), R.id.ivItemThumbnail).getWidth());
	}

	@Test
	public void pressTabListsOnlyTheItemsBothFeedsHave() throws Exception {
		Path feed = content.resolve("press.example/tc/press_rss3");
		// (?s) lets . span lines, and the lazy .*? stops at that item's own </item>, so only the
		// board-meeting item leaves the Chinese feed.
		Files.writeString(feed, Files.readString(feed).replaceAll("(?s)<item><title>[^<]*校董會.*?</item>", ""));
		AppDriver d = open(new AppDriver(), "zh-TW", "btnNews");
		AppDriver.until(d, () -> filled(d, "lvPress"));
		ListView press = (ListView) d.view("lvPress");
		// The English feed still has two items, but only one has a Chinese partner.
		assertEquals(1, press.getAdapter().getCount());
		assertEquals("實驗室啟用 | 15-12-2026", row(press, 0));
	}

	@Test
	public void featuresTabSyncsTheFeedIntoTheDatabaseAndOpensTheReader() throws Exception {
		AppDriver d = new AppDriver();
		byte[] png = Files.readAllBytes(content.resolve("app.university.example/Mobile/p.png"));
		DBManager db = DBManager.GetDBManager();
		// Story 40 is absent from the feed; story 51 is in it under a different title.
		db.InsertStory(40, "Gone from the feed", "", "", png, "gone", 9);
		db.InsertStory(51, "Old trees as stored", "", "", png, "trees", 2);
		open(d, "en", "btnNews");
		AppDriver.until(d, () -> filled(d, "lvStory"));
		ListView stories = (ListView) d.view("lvStory");
		// Story 40 is dropped and story 52 added, while 51 keeps the title stored here rather than
		// the feed's.
		assertEquals(2, stories.getAdapter().getCount());
		assertEquals("Old trees as stored", row(stories, 0));
		assertEquals("Solar boat", row(stories, 1));
		// story 52's image is missing on the server: the newspaper placeholder is stored instead
		Bitmap placeholder = BitmapFactory.decodeResource(d.current().getResources(), R.drawable.ic_news_newspaper);
		assertEquals(placeholder.getWidth(), image(stories.getAdapter().getView(1, null, stories), R.id.ivItemThumbnail).getWidth());
		d.item("lvStory", 1);
		Intent reader = d.current().getIntent();
		assertEquals(detailreader.class, d.current().getClass());
		assertEquals(SettingsManager.GetSettingManager().GetMobileFeatureURL(), reader.getStringExtra("baseURL"));
		// The reader gets the list's IDs in row order and the tapped row's position.
		assertArrayEquals(new int[] { 51, 52 }, reader.getIntArrayExtra("IDs"));
		assertEquals(1, reader.getIntExtra("index", -1));
	}

	@Test
	public void pressSearchListsStoredPressFromTheNewsFeedOrSaysNothingFound() {
		AppDriver d = new AppDriver();
		Calendar old = Calendar.getInstance();
		old.add(Calendar.MONTH, -2);
		// The date is written in the database's own format so the search compares it like
		// feed-stored press.
		DBManager.GetDBManager().InsertPress(5, "Lab of old", "", "", DateTimeManager.ConvertDateToStringInDBFormat(old), null);
		open(d, "en", "btnNews");
		AppDriver.until(d, () -> filled(d, "lvPress"));
		// "lab" matches "Lab opens" and "Council meets the lab team", so matching ignores case and
		// word position.
		d.type("etSearch", "lab");
		ListView press = (ListView) d.view("lvPress");
		// the month-old press is dropped; the feed's two are stored, newest first
		assertEquals(2, press.getAdapter().getCount());
		assertEquals("Lab opens | 15-12-2026", row(press, 0));
		assertEquals("Council meets the lab team | 01-12-2026", row(press, 1));
		d.type("etSearch", "no such words");
		assertEquals(0, ((ListView) d.view("lvPress")).getAdapter().getCount());
		// No match gives an empty list plus a toast, not an unchanged list.
		assertEquals(d.current().getString(R.string.search_noresult), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailReaderStepsThroughTheItemsInChinese() {
		AppDriver d = new AppDriver();
		SettingsManager.GetSettingManager().SetLanguage("zh-TW");
		Intent i = new Intent(AppDriver.app(), detailreader.class);
		// %d takes each ID and %s a language code, which is TC under zh-TW as the next assertions
		// show.
		i.putExtra("baseURL", "http://app.university.example/Mobile/FeatureStory_Android.php?ID=%d&Lang=%s");
		i.putExtra("IDs", new int[] { 51, 52, 53 });
		i.putExtra("index", 1);
		d.start(i);
		WebView web = (WebView) d.view("webview");
		// Index 1 of three IDs is shown as item 2 of 3.
		assertEquals("第2項，共3項", ((TextView) d.view("tvTitle")).getText().toString());
		assertEquals("http://app.university.example/Mobile/FeatureStory_Android.php?ID=52&Lang=TC", shadowOf(web).getLastLoadedUrl());
		ImageButton next = (ImageButton) d.view("btnNext"), prev = (ImageButton) d.view("btnPre");
		assertTrue(next.isEnabled() && prev.isEnabled());
		// From index 1 the first tap reaches the last item; the second finds the button disabled
		// and changes nothing.
		d.click("btnNext").click("btnNext");
		assertEquals("第3項，共3項", ((TextView) d.view("tvTitle")).getText().toString());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("ID=53&Lang=TC"));
		assertFalse(next.isEnabled());
		// A disabled arrow is drawn at half alpha, 128 of 255.
		assertEquals(128, next.getImageAlpha());
		assertEquals(255, prev.getImageAlpha());
		// From index 2 two taps reach the first item; the third is ignored.
		d.click("btnPre").click("btnPre").click("btnPre");
		assertEquals("第1項，共3項", ((TextView) d.view("tvTitle")).getText().toString());
		assertFalse(prev.isEnabled());
		assertEquals(128, prev.getImageAlpha());
		// links inside the detail pages stay; others go to an outside viewer
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// false keeps the page in the WebView; true means the screen handled the URL itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://app.university.example/Mobile/FeatureStory_Android.php?ID=9&Lang=TC"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
		// Running posted work lets the outside intent be recorded before it is read.
		d.idle(0);
		assertEquals("https://elsewhere.example/page", d.outside.get(0).getDataString());
	}

	@Test
	public void eventsListsCurrentAndUpcomingEventsFromBothFeeds() throws Exception {
		// English locale keeps day and month names parseable whatever the JVM's default locale is.
		SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
		String[][] events = { // days from today: from, to; time; Chinese title
				{ "-2", "10", "10:00", "甲展覽" }, { "0", "0", "19:00 - 20:00", "乙講座" },
				{ "20", "22", "20:00", "丙音樂會" }, { "5", "5", "18:00", "丁開放日" } };
		StringBuilder en = new StringBuilder("<rss><channel>"), tc = new StringBuilder("<rss><channel>");
		for (int i = 0; i < events.length; i++) {
			en.append("<item><title>Event ").append(i).append("</title><link>https://www.cpr.garderio.edu.hk/en/").append(i).append("</link><start_date>")
					.append(rss.format(day(events[i][0]).getTime())).append("</start_date><end_date>").append(rss.format(day(events[i][1]).getTime()))
					.append("</end_date><time>").append(events[i][2]).append("</time></item>");
			// The Chinese feed carries only titles and links, whose trailing numbers match the
			// English items.
			tc.append("<item><title>").append(events[i][3]).append("</title><link>https://www.cpr.garderio.edu.hk/tc/").append(i).append("</link></item>");
		}
		// The copied content has no folder for this host, so it is created here.
		Path feeds = content.resolve("www.cpr.garderio.edu.hk");
		Files.createDirectories(feeds.resolve("en"));
		Files.createDirectories(feeds.resolve("tc"));
		Files.writeString(feeds.resolve("en/events_rss3"), en + "</channel></rss>");
		Files.writeString(feeds.resolve("tc/events_rss3"), tc + "</channel></rss>");

		AppDriver d = open(new AppDriver(), "zh-TW", "btnEvents");
		AppDriver.until(d, () -> filled(d, "lvEvents"));
		ListView list = (ListView) d.view("lvEvents");
		// Four events plus two headings: the day -2 to 10 and day 0 events are current, and the
		// day 20 and day 5 events upcoming.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("正在舉行", row(list, 0));
		// current events sorted by their end: today's talk before the exhibition
		assertEquals("乙講座 | 19:00 - 20:00", row(list, 1));
		assertEquals("甲展覽 | 直至" + DateTimeManager.ConvertDateToString(day("10")), row(list, 2));
		assertEquals("即將舉行", row(list, 3));
		assertEquals("丙音樂會 | " + DateTimeManager.ConvertDateToString(day("20")) + " 至 " + DateTimeManager.ConvertDateToString(day("22")), row(list, 4));
		// A one-day upcoming event shows its date and start time, while the multi-day one above
		// shows a from–to range.
		assertEquals("丁開放日 | " + DateTimeManager.ConvertDateToString(day("5")) + " 18:00", row(list, 5));
		d.item("lvEvents", 2);
		// Row 2 is event 0, the exhibition, so its Chinese link opens.
		assertEquals("https://www.cpr.garderio.edu.hk/tc/0", d.outside.get(0).getDataString());
	}

	private static Calendar day(String offset) {
		// Keeps today's time of day and shifts only the date; it builds both the feed and the
		// expected text, so they agree.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, Integer.parseInt(offset));
		return c;
	}
}
