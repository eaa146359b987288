/*
 * Robolectric tests of the gallery, zoom, video, course, open-day and notification screens, run
 * against content served by the StandIn rule and set up by NewsEventsTest.serve before each test.
 * Tests edit or delete served files before opening a screen, to check how each screen drops
 * incomplete entries or reports a failed feed. Screens with no main-menu button are opened through
 * screen(), which goes through splash first. Scrolls and flings are made to finish by moving
 * Robolectric's clock from a second thread in moving. The pinch and drag tests build multi-pointer
 * touch events with touch and pinch and read the zoom view's image matrix.
 */
package hk.edu.garderio.cuhkmobile;

import static hk.edu.garderio.cuhkmobile.NewsEventsTest.filled;
import static hk.edu.garderio.cuhkmobile.NewsEventsTest.image;
import static hk.edu.garderio.cuhkmobile.NewsEventsTest.open;
import static hk.edu.garderio.cuhkmobile.NewsEventsTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.ui.CUHKImageView;
import hk.edu.garderio.cuhkmobile.util.Common;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;


/** Gallery, video, courses, open-day posts and the notification subscription; against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MediaCourseTest {
	@Rule
	public StandIn web = new StandIn();
	/**
	 * The served content folder, kept so tests can rewrite or delete feeds before opening a
	 * screen.
	 */
	private Path content;

	@Before
	public void start() throws Exception {
		content = web.content();
		// Runs before each test, so every test starts from the full served content.
		NewsEventsTest.serve(web);
	}

	/** Starts the app, lets splash open main, then opens a screen that no main-menu button opens. */
	private static AppDriver screen(Class<? extends android.app.Activity> c) {
		// Idling 1200 ms lets splash reach main and seed the settings before the screen is started
		// on top.
		return new AppDriver().launch().idle(1200).start(c);
	}

	private static boolean loaded(ImageView v) {
		// A view counts as loaded only when it holds a bitmap 16 pixels wide, so any other
		// drawable or an empty view fails the check.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 16;
	}

	/** Runs what starts a gallery's scroll, with the clock moving so that the scroll's animation ends. */
	private static void moving(AppDriver d, Runnable action) {
		// The gallery's scroll animation runs on the shadow clock, which stands still unless
		// moved.
		Thread clock = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				// 300 steps of 10 ms move the clock 3 s, one step every 2 ms of real time, while
				// the action and the 300 ms idle run on the test thread.
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					// Stops early if interrupted.
					return;
				}
			}
		});
		clock.start();
		action.run();
		d.idle(300);
	}

	@Test
	public void galleryListOpensTheStripThenTheFullImages() {
		AppDriver d = open(new AppDriver(), "en", "btnGallery");
		AppDriver.until(d, () -> filled(d, "lvGallery"));
		ListView list = (ListView) d.view("lvGallery");
		assertEquals("Spring", row(list, 0));
		// A fresh row is built for position 0, and the next wait watches its thumbnail load.
		ImageView thumbnail = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivItemThumbnail);
		AppDriver.until(d, () -> loaded(thumbnail));

		d.item("lvGallery", 0);
		assertEquals("Spring", ((TextView) d.view("tvGalleryTitle")).getText().toString());
		AppDriver.until(d, () -> filled(d, "gallerydetails"));
		Gallery strip = (Gallery) d.view("gallerydetails");
		// The index shows the 1-based position out of the image count.
		assertEquals("1 / 2", ((TextView) d.view("tvImgIndex")).getText().toString());
		assertEquals("Lake", ((TextView) d.view("tvCaption")).getText().toString());
		AppDriver.until(d, () -> strip.getChildCount() > 0 && loaded((ImageView) strip.getChildAt(0)));
		// DPAD_RIGHT moves the selection one image on, which updates both the index and the
		// caption.
		moving(d, () -> strip.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertEquals("2 / 2", ((TextView) d.view("tvImgIndex")).getText().toString());
		assertEquals("Tower", ((TextView) d.view("tvCaption")).getText().toString());

		// Tapping an image in the strip opens it full size in galleryzoom.
		d.item("gallerydetails", 0);
		assertEquals(galleryzoom.class, d.current().getClass());
		Gallery zoom = (Gallery) d.view("galleryimg");
		AppDriver.until(d, () -> zoom.getSelectedView() instanceof CUHKImageView && ((ImageView) zoom.getSelectedView()).getDrawable() != null);
		assertEquals(0, zoom.getSelectedItemPosition());
		// a one-finger fling to the left pages to the next image
		long t = SystemClock.uptimeMillis();
		moving(d, () -> {
			// The finger goes down at x 280, moves to 200 and lifts at 40 within 20 ms, a fast
			// leftward fling of 240 px.
			zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
			zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
			zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 200, 0));
		});
		// The fling moves the selection from image 0 to image 1.
		assertEquals(1, zoom.getSelectedItemPosition());

		// back clears the loader's file cache
		File cache = new File(AppDriver.app().getCacheDir(), "images");
		// Checking that the cache is filled first shows that pressing back is what empties it.
		assertTrue(cache.list().length > 0);
		d.back();
		assertEquals(0, cache.list().length);
	}

	@Test
	public void galleryListLeavesOutAnEntryMissingAField() throws Exception {
		// Winter has no Link, so only Spring is left in the list.
		Files.writeString(content.resolve("app.university.example/Mobile/Gallery/E.json"), "[{\"GalleryID\":\"6\",\"GalleryName\":\"Winter\"},"
				+ "{\"GalleryID\":\"7\",\"GalleryName\":\"Spring\",\"Link\":\"http://app.university.example/Mobile/p.png\"}]");
		AppDriver d = open(new AppDriver(), "en", "btnGallery");
		AppDriver.until(d, () -> filled(d, "lvGallery"));
		ListView list = (ListView) d.view("lvGallery");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Spring", row(list, 0));
	}

	@Test
	public void galleryStripLeavesOutAnImageMissingAField() throws Exception {
		// The Lake image has no Height; Tower has every field, so the strip holds only Tower and
		// reads "1 / 1".
		Files.writeString(content.resolve("app.university.example/Mobile/Gallery/E/7.json"), "[{\"Description\":\"Lake\",\"Link\":\"http://app.university.example/Mobile/big.png\","
				+ "\"LinkThumbnail\":\"http://app.university.example/Mobile/p.png\",\"isLandscape\":1,\"Width\":16},"
				+ "{\"Description\":\"Tower\",\"Link\":\"http://app.university.example/Mobile/big.png?2\","
				+ "\"LinkThumbnail\":\"http://app.university.example/Mobile/p.png?s2\",\"isLandscape\":0,\"Width\":12,\"Height\":16}]");
		AppDriver d = new AppDriver().launch().idle(1200);
		// The id goes in as an int extra, alongside the title that the strip screen shows.
		d.start(new Intent(AppDriver.app(), gallerydetails.class).putExtra("id", 7).putExtra("title", "Spring"));
		AppDriver.until(d, () -> filled(d, "gallerydetails"));
		assertEquals(1, ((Gallery) d.view("gallerydetails")).getAdapter().getCount());
		assertEquals("1 / 1", ((TextView) d.view("tvImgIndex")).getText().toString());
		assertEquals("Tower", ((TextView) d.view("tvCaption")).getText().toString());
	}

	@Test
	public void galleryStripClosedWhileItsFeedIsStillLoading() throws Exception {
		AppDriver d = new AppDriver().launch().idle(1200);
		// The proxy is pointed at a bound socket that never answers, so the feed request stays
		// pending while the screen closes.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			stubs.StandInServer.useAsProxy(silent.getLocalPort());
			d.start(new Intent(AppDriver.app(), gallerydetails.class).putExtra("id", 7).putExtra("title", "Spring"));
			d.current().finish();
			// Runs the queued work after finish; the test then expects main back on top.
			d.idle(0);
			assertEquals(main.class, d.current().getClass());
		}
	}

	private static MotionEvent touch(long time, int action, float... xy) {
		// One pointer for each x, y pair, with ids 0, 1 and so on in order.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time is 0, with precision 1 and all flags, meta and button states zero; the action
		// is used as given, so callers pass the pointer-2 actions for the second finger.
		return MotionEvent.obtain(0, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] matrix(ImageView v) {
		float[] values = new float[9];
		// Value 0 of an Android Matrix is the x scale and value 2 the x translation.
		v.getImageMatrix().getValues(values);
		return values;
	}

	/** Two fingers from spacing 100 to each given spacing in turn, then lifted. */
	private static void pinch(ImageView v, float... spacings) {
		// The first finger goes down at (100, 200) and the second at (200, 200), 100 px apart;
		// each move sets the second finger 100 + s from the left, so the spacing is s.
		v.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 200));
		v.dispatchTouchEvent(touch(0, MotionEvent.ACTION_POINTER_2_DOWN, 100, 200, 200, 200));
		for (float s : spacings)
			v.dispatchTouchEvent(touch(0, MotionEvent.ACTION_MOVE, 100, 200, 100 + s, 200));
		// The second finger lifts before the first, as on a real device.
		v.dispatchTouchEvent(touch(0, MotionEvent.ACTION_POINTER_2_UP, 100, 200, 100 + spacings[spacings.length - 1], 200));
		v.dispatchTouchEvent(touch(0, MotionEvent.ACTION_UP, 100, 200));
	}

	@Test
	public void zoomedImageStaysWithinItsScaleAndEdgesWhenPinchedAndDragged() {
		java.util.ArrayList<hk.edu.garderio.cuhkmobile.objects.GalleryInfo> images = new java.util.ArrayList<>();
		images.add(new hk.edu.garderio.cuhkmobile.objects.GalleryInfo("Lake", "http://app.university.example/Mobile/big.png", "", 1, 640, 480));
		// One 640 x 480 landscape image is passed straight in, without splash or the gallery feed.
		AppDriver d = new AppDriver().start(new Intent(AppDriver.app(), galleryzoom.class).putExtra("index", 0).putParcelableArrayListExtra("gallery", images));
		Gallery zoom = (Gallery) d.view("galleryimg");
		AppDriver.until(d, () -> zoom.getSelectedView() instanceof CUHKImageView && ((ImageView) zoom.getSelectedView()).getDrawable() != null);
		ImageView image = (ImageView) zoom.getSelectedView();
		// The scale the image first has when fitted to the screen, which the checks below compare
		// against.
		float fitted = matrix(image)[0];
		// 1.5 times is kept; a pinch past the 2.0 maximum goes back to the last kept scale
		pinch(image, 150, 1000);
		// 150 / 100 gives 1.5 times, which is kept; 1000 / 100 would give 10 times, past the
		// maximum, so the scale stays at 1.5 times.
		assertEquals(fitted * 1.5f, matrix(image)[0], 0.001f);
		// a drag far to the right stops with the image's left edge at the screen's left edge
		image.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 100, 200));
		image.dispatchTouchEvent(touch(0, MotionEvent.ACTION_MOVE, 2000, 200));
		image.dispatchTouchEvent(touch(0, MotionEvent.ACTION_UP, 2000, 200));
		// An x translation of 0 means the image's left edge sits on the screen's left edge.
		assertEquals(0f, matrix(image)[2], 0.001f);
		// a pinch below the fitted size snaps back to it
		pinch(image, 20);
		// 20 / 100 gives 0.2 times, below the fitted size, so the scale returns to the fitted
		// value.
		assertEquals(fitted, matrix(image)[0], 0.001f);
	}

	@Test
	public void videoListPlaysTheTappedVideoAndLinksToTheChannel() {
		AppDriver d = screen(video.class);
		AppDriver.until(d, () -> filled(d, "lvVideo"));
		ListView list = (ListView) d.view("lvVideo");
		// Each row reads "title | length - description".
		assertEquals("Campus tour | 3:25 - A walk", row(list, 0));
		AppDriver.until(d, () -> loaded((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivItemThumbnail)));
		d.item("lvVideo", 0);
		assertEquals(VideoViewActivity.class, d.current().getClass());
		// The tapped row's video address is passed to the player in the INTENT_VIDEO_URL extra.
		assertEquals("http://app.university.example/Mobile/tour.mp4", d.current().getIntent().getStringExtra(VideoViewActivity.INTENT_VIDEO_URL));
		d.back().click("llmoreVideosLink");
		// The channel link leaves the app as an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, d.outside.get(0).getAction());
	}

	@Test
	public void videoFeedFailureShowsTheNetworkDialog() throws Exception {
		// With the video feed gone the request fails, so the screen shows the network dialog and
		// never sets an adapter.
		Files.delete(content.resolve("app.university.example/Mobile/Updater/V.json"));
		AppDriver d = screen(video.class);
		AppDriver.until(d, () -> AppDriver.dialog() != null && d.current().getString(R.string.network_dialog_message).equals(
				org.robolectric.Shadows.shadowOf(AppDriver.dialog()).getMessage().toString()));
		assertEquals(null, ((ListView) d.view("lvVideo")).getAdapter());
	}

	@Test
	public void videoListLeavesOutAnEntryMissingAKey() throws Exception {
		Path feed = content.resolve("app.university.example/Mobile/Updater/V.json");
		// The new entry has titles, descriptions and a length but no other key; substring(1) drops
		// the feed's opening bracket so the new entry goes first in the same array.
		Files.writeString(feed, "[{\"Title_E\":\"Old tour\",\"Title_TC\":\"舊導賞\",\"Description_E\":\"Gone\",\"Description_TC\":\"無\",\"Length\":\"1:00\"},"
				+ Files.readString(feed).substring(1));
		AppDriver d = screen(video.class);
		AppDriver.until(d, () -> filled(d, "lvVideo"));
		ListView list = (ListView) d.view("lvVideo");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Campus tour | 3:25 - A walk", row(list, 0));
	}

	@Test
	public void courseSubjectsAreSortedWithLetterSectionsAndOpenTheirCourses() {
		AppDriver d = screen(course.class);
		AppDriver.until(d, () -> filled(d, "myListView"));
		ListView list = (ListView) d.view("myListView");
		// Subjects are sorted by code and shown as "code name".
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("ACCT Accountancy", row(list, 0));
		assertEquals("MATH Mathematics", row(list, 2));
		SectionIndexer sections = (SectionIndexer) list.getAdapter();
		assertArrayEquals(new Object[] { "A", "C", "M" }, sections.getSections());
		// The sections are first letters only; section 2, "M", starts at position 2, MATH.
		assertEquals(2, sections.getPositionForSection(2));
		d.item("myListView", 1);
		assertEquals(courselist.class, d.current().getClass());
		// Row 1 is CSCI, which courselist receives as its subjectCode.
		assertEquals("CSCI", d.current().getIntent().getStringExtra("subjectCode"));
		d.back();
		// The search text is trimmed, and the code "NOCODE" tells courselist to search by text
		// instead of subject.
		d.type("editTextSearch", " data ").click("buttonSearch");
		assertEquals("NOCODE", d.current().getIntent().getStringExtra("subjectCode"));
		assertEquals("data", d.current().getIntent().getStringExtra("searchText"));
	}

	@Test
	public void courseListShowsCoursesSearchesAgainAndReportsFailure() throws Exception {
		AppDriver d = new AppDriver().launch().idle(1200);
		// Opened straight on one subject code, without the subject list.
		d.start(new Intent(AppDriver.app(), courselist.class).putExtra("subjectCode", "CSCI"));
		AppDriver.until(d, () -> filled(d, "myListView"));
		ListView list = (ListView) d.view("myListView");
		assertEquals("CSCI", ((TextView) d.view("tvTitle")).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Intro to Java | CSCI1130", row(list, 0));
		d.item("myListView", 1);
		// Tapping a course shows its id in a toast.
		assertEquals("You clicked on 202", ShadowToast.getTextOfLatestToast());
		android.widget.ListAdapter before = list.getAdapter();
		d.type("editTextSearch", "intro").click("buttonSearch");
		// A new search swaps in a new adapter, so the wait compares by identity.
		AppDriver.until(d, () -> list.getAdapter() != before);
		assertEquals("Intro to Java | CSCI1130", row(list, 0));
		// A text search spans subjects: "intro" finds both a CSCI and an ACCT course.
		assertEquals("Intro to Accounting | ACCT1111", row(list, 1));
		Files.delete(content.resolve("courses.tsv"));
		d.click("buttonSearch");
		// With the course data deleted the query fails, which empties the list, raises a toast and
		// puts back the default title.
		AppDriver.until(d, () -> list.getAdapter().getCount() == 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No record returned!"));
		assertEquals(d.current().getString(R.string.course_title), ((TextView) d.view("tvTitle")).getText().toString());
	}

	@Test
	public void openDayPostsShowTheirDatesAndOpenThePost() {
		AppDriver d = screen(ODayTweet.class);
		AppDriver.until(d, () -> filled(d, "lvODayTweetList"));
		ListView list = (ListView) d.view("lvODayTweetList");
		// Each row reads "text | date", with the date as day-month-year.
		assertEquals("Info Day at 9:30 | 16-12-2026", row(list, 0));
		assertEquals("Shuttles every 10 minutes | 10-12-2026", row(list, 1));
		d.item("lvODayTweetList", 1);
		// Tapping a post opens its status link outside the app.
		assertEquals("https://mobile.twitter.com/example_feed/status/1001", d.outside.get(0).getDataString());
	}

	@Test
	public void openDayPostsSkipAPostWithoutADate() throws Exception {
		Path feed = content.resolve("search.twitter.com/search/example_feed.json");
		// Blanking the first post's created_at makes the screen drop that post and keep the other.
		Files.writeString(feed, Files.readString(feed).replace("\"created_at\":\"Wed, 16 Dec 2026 09:00:00 +0800\"", "\"created_at\":\"\""));
		AppDriver d = screen(ODayTweet.class);
		AppDriver.until(d, () -> filled(d, "lvODayTweetList"));
		ListView list = (ListView) d.view("lvODayTweetList");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Shuttles every 10 minutes | 10-12-2026", row(list, 0));
	}

	@Test
	public void notificationRegistrationSendsTheSubscriptionWithItsCode() throws Exception {
		// The driver is built only for its app setup; no screen is launched.
		new AppDriver();
		// The zh-TW setting is what turns into lang=2 in the request.
		hk.edu.garderio.cuhkmobile.util.SettingsManager.GetSettingManager().SetLanguage("zh-TW");
		Common.RegtoNotiServer("device42");
		// The file holds one tab-separated record: the sent request first, then the value that the
		// check code is built from.
		String[] sent = Files.readString(content.resolve("subscriptions.txt")).trim().split("\t");
		String vc = new BigInteger(1, MessageDigest.getInstance("MD5").digest(
				("2_" + sent[1] + "_2_device42_SALT_PLACEHOLDER_").getBytes(StandardCharsets.UTF_8))).toString(16);
		// BigInteger drops leading zeros, so the hex is left-padded to 32 digits; a 30-digit
		// result gets "00" in front.
		vc = "00000000000000000000000000000000".substring(vc.length()) + vc;
		// The request must carry exactly these fields in this order, ending with an empty cid.
		assertEquals("appid=2&pid=2&dt=device42&vc=" + vc + "&lang=2&cid=", sent[0]);
	}
}
