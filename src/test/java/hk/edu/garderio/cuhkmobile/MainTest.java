/*
 * Robolectric tests that drive the app through AppDriver from the launcher activity. Splash must
 * seed SettingsManager and hand over to main, and main's buttons must send the right intents for
 * the network state and the device language. Each test sets the network state through the static
 * AppDriver.setOnline before launching. Buttons are checked by taking the intent each click sends
 * from Robolectric's shadow, so the target screen is never started and one main instance answers
 * every press.
 */
package hk.edu.garderio.cuhkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.widget.Button;

import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Start, main menu and language. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * JUnit builds a new MainTest for each test method, so each test gets a fresh driver.
	 */
	private final AppDriver driver = new AppDriver();

	/** Clicks a main-menu button and returns the intent it sent, without starting the screen. */
	private Intent press(String button) {
		driver.view(button).performClick();
		// getNextStartedActivity removes the intent it returns, so each press yields only the
		// intent of its own click, and main stays the current screen.
		return shadowOf(driver.current()).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		// In-app screens come back as their short class name, such as ".news"; intents with no
		// component, the outside links, come back as their data URI.
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
	}

	@Test
	public void splashSeedsSettingsThenOpensMainWithItsAnimation() {
		driver.launch();
		assertTrue(driver.current() instanceof splash);
		// The library URL still holds its %s slot here; btnLibrary later shows it filled with EN
		// or TC.
		assertEquals("http://app.university.example/Mobile/Library.php?Lang=%s", SettingsManager.GetSettingManager().GetLibraryURL());
		// Idling 1500 ms is enough for splash to hand over to main on its own.
		driver.idle(1500);
		assertTrue(driver.current() instanceof main);
		assertTrue(((AnimationDrawable) driver.view("ivMainBg").getBackground()).isRunning());
		driver.back();
		assertNull("back from main leaves the app, not the splash", driver.current());
	}

	@Test
	public void aTouchEndsTheSplashEarly() {
		driver.launch();
		Activity splash = driver.current();
		// Only the down event is sent, and main is checked after 400 ms rather than the 1500 ms
		// the untimed test waits.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		driver.idle(400);
		assertTrue(driver.current() instanceof main);
	}

	@Test
	public void onlineButtonsOpenTheirScreensAndUrls() {
		// Set before launch so main opens in the online state.
		AppDriver.setOnline(true);
		driver.launch().idle(1500);
		assertEquals(".news", screen(press("btnNews")));
		assertEquals(".events", screen(press("btnEvents")));
		assertEquals(".almanac", screen(press("btnAlmanac")));
		assertEquals(".gallery", screen(press("btnGallery")));
		assertEquals(".map_osm", screen(press("btnMap")));
		assertEquals(".newStudent", screen(press("btnNewStudent")));
		assertEquals(".info", screen(press("iBtnInfo")));
		Intent contact = press("btnContact");
		// Contact and classroom open a screen driven by an xPath into their data; only the
		// classroom intent also carries a level, starting at 1.
		assertEquals("/ContactDirectory/Category", contact.getStringExtra("xPath"));
		Intent classroom = press("btnClassroom");
		assertEquals("/Classroom/Region", classroom.getStringExtra("xPath"));
		assertEquals(1, classroom.getIntExtra("level", 0));
		// The %s slot is filled with EN for an English device.
		assertEquals("http://app.university.example/Mobile/Library.php?Lang=EN", screen(press("btnLibrary")));
		assertEquals("https://transport.university.example/", screen(press("btnBus")));
		assertEquals("https://www.youtube.com/@CUHKchannel/", screen(press("btnVideo")));
		assertEquals("https://infoday.garderio.edu.hk/", screen(press("btnODay")));
		// Online, even the network-only buttons keep their normal look.
		assertFalse(AppDriver.dimmed(driver.view("btnGallery")));
	}

	@Test
	public void offlineDimsOnlineButtonsWarnsOnceAndBusShowsTheTimetable() {
		AppDriver.setOnline(false);
		driver.launch().idle(1500);
		// These four need the network: each is disabled and dimmed, while news stays usable.
		for (String b : new String[] { "btnGallery", "btnVideo", "btnLibrary", "btnMap" }) {
			assertFalse(b, driver.view(b).isEnabled());
			assertTrue(b, AppDriver.dimmed(driver.view(b)));
		}
		assertTrue(driver.view("btnNews").isEnabled());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_dialog_message), shadowOf(AppDriver.dialog()).getMessage());
		AppDriver.dialog().dismiss();
		// Leaving main for info and coming back must not raise the network warning again.
		driver.start(info.class).back();
		assertTrue(driver.current() instanceof main);
		assertNull("the network dialog shows once", AppDriver.dialog());
		// Offline, the bus button opens the in-app timetable screen instead of the transport site.
		assertEquals(".bus", screen(press("btnBus")));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void aChineseDeviceStartsInTraditionalChinese() {
		driver.launch().idle(1500);
		// The zh-rTW device locale becomes the setting "zh-TW", which the library URL turns into
		// TC and the bus URL into a /tc path.
		assertEquals("zh-TW", SettingsManager.GetSettingManager().GetLanguage());
		assertEquals("新聞", ((Button) driver.view("btnNews")).getText().toString());
		assertEquals("http://app.university.example/Mobile/Library.php?Lang=TC", screen(press("btnLibrary")));
		assertEquals("https://transport.university.example/tc", screen(press("btnBus")));
	}

	@Test
	@Config(qualifiers = "fr")
	public void anyOtherDeviceLanguageStartsInEnglish() {
		// Main is started directly, without splash, and the language still comes out as English
		// for a French device.
		driver.start(main.class);
		assertEquals("en", SettingsManager.GetSettingManager().GetLanguage());
		assertEquals("News", ((Button) driver.view("btnNews")).getText().toString());
		assertNotNull(driver.current());
	}
}
