package hk.edu.garderio.cuhkmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app under Robolectric as a user would: starts the launcher activity, follows the
 * activities that screens start (and the results they hand back), clicks and types into views found
 * by their id names, and tells what the current screen shows. Used by the tests and by Launch.
 */
public class AppDriver {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Finished activities: one may still start another afterwards, as splash does from its thread. */
	private final List<Activity> gone = new ArrayList<>();
	/** Intents that leave the app (a browser, the dialer, mail, ...), in the order they were sent. */
	public final List<Intent> outside = new ArrayList<>();

	/** A phone as the app expects it: storage mounted, the permissions granted, and the app's singletons fresh. */
	public AppDriver() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.CALL_PHONE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (Class<?> c : new Class<?>[] { hk.edu.garderio.cuhkmobile.util.SettingsManager.class,
				hk.edu.garderio.cuhkmobile.util.LanguageManager.class, hk.edu.garderio.cuhkmobile.util.DBManager.class })
			setStatic(c, "singletonObject", null);
		setStatic(map_osm.class, "mapDocument", null);
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED) : null);
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	public AppDriver launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public AppDriver start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty())
				top().pause().stop();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
			dismissOnRemove(controller.get());
			stack.add(controller.setup());
			requestCodes.add(-1);
			idle(0);
			return this;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public AppDriver start(Class<? extends Activity> c) {
		return start(new Intent(app(), c));
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Runs the main looper and waits for background work for about ms, following started and finished activities. */
	public AppDriver idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = follow();
			if (!changed && System.currentTimeMillis() >= end)
				break;
			try {
				Thread.sleep(changed ? 0 : 20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (true);
		return this;
	}

	/**
	 * On a phone, Activity.removeDialog also dismisses the dialog when it is showing; Robolectric's
	 * only forgets it. This makes the activity's managed dialogs behave as on a phone.
	 */
	@SuppressWarnings("serial")
	private static void dismissOnRemove(Activity a) {
		try {
			Field f = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("dialogForId");
			f.setAccessible(true);
			f.set(shadowOf(a), new java.util.HashMap<Integer, Dialog>() {
				@Override
				public Dialog remove(Object id) {
					Dialog d = super.remove(id);
					if (d != null && d.isShowing())
						d.dismiss();
					return d;
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean follow() {
		boolean changed = false;
		List<Activity> all = new ArrayList<>(gone);
		for (ActivityController<? extends Activity> c : stack)
			all.add(c.get());
		List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (Activity a : all) {
			org.robolectric.shadows.ShadowActivity.IntentForResult next;
			while ((next = shadowOf(a).getNextStartedActivityForResult()) != null)
				started.add(0, next); // Robolectric hands back the newest first
		}
		for (org.robolectric.shadows.ShadowActivity.IntentForResult next : started) {
			{
				changed = true;
				Intent intent = next.intent;
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())
						&& app().getPackageManager().resolveActivity(intent, 0) != null) {
					start(intent);
					requestCodes.set(requestCodes.size() - 1, next.requestCode);
				} else
					outside.add(intent);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing())
				continue;
			changed = true;
			boolean wasTop = i == stack.size() - 1;
			int code = requestCodes.remove(i);
			stack.remove(i);
			gone.add(c.get());
			c.pause().stop().destroy();
			if (i > 0 && code >= 0)
				shadowOf(stack.get(i - 1).get()).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
			if (wasTop && !stack.isEmpty())
				top().restart().resume();
		}
		return changed;
	}

	/** Runs the app until the screen's background work shows, or fails after about 15 s (slow machines vary). */
	public static void until(AppDriver d, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			d.idle(100);
		if (!done.getAsBoolean())
			throw new AssertionError("the screen did not get there");
	}

	public View view(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		View v = id == 0 ? null : current().findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view " + idName + " on " + current().getClass().getSimpleName());
		return v;
	}

	public AppDriver click(String idName) {
		view(idName).performClick();
		return idle(200);
	}

	/** Taps row pos of a list (pos counts the list's own rows, headers included); a row with its own click listener takes the tap, as on a phone. */
	public AppDriver item(String idName, int pos) {
		AdapterView<?> list = (AdapterView<?>) view(idName);
		View row = list.getAdapter().getView(pos, null, list);
		if (row.hasOnClickListeners())
			row.performClick();
		else
			list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
		return idle(200);
	}

	/** Types text into a box and presses enter there. */
	public AppDriver type(String idName, String text) {
		TextView box = (TextView) view(idName);
		box.setText(text);
		if (!box.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return idle(200);
	}

	public AppDriver back() {
		current().onBackPressed();
		return idle(200);
	}

	public static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses a button of the dialog on screen: AlertDialog.BUTTON_POSITIVE / NEGATIVE, or a list row from 0. */
	public AppDriver answer(int which) {
		AlertDialog d = dialog();
		if (which < 0)
			d.getButton(which).performClick();
		else
			shadowOf(d).clickOnItem(which);
		return idle(200);
	}

	/** What the screen shows, one line a view: its id, text, list rows, page, and the dialog and toast on top. */
	public String screen() {
		StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
		describe(current().getWindow().getDecorView(), out, "");
		AlertDialog d = dialog();
		if (d != null)
			out.append("dialog: ").append(shadowOf(d).getTitle()).append(" | ").append(shadowOf(d).getMessage())
					.append(d.getListView() != null && d.getListView().getAdapter() != null ? " | items " + java.util.Arrays.toString(shadowOf(d).getItems()) : "").append('\n');
		if (ShadowToast.getLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		for (Intent i : outside)
			out.append("sent out: ").append(i.getAction()).append(' ').append(i.getData() != null ? i.getData() : i.getExtras()).append('\n');
		return out.toString();
	}

	private void describe(View v, StringBuilder out, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String state = (v.isEnabled() ? "" : " [disabled]") + (dimmed(v) ? " [dimmed]" : "");
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 || !state.isEmpty())
			out.append(indent).append(id).append(": ").append(v instanceof TextView ? ((TextView) v).getText() : "").append(state).append('\n');
		if (v instanceof WebView)
			out.append(indent).append(id).append(" page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			out.append(indent).append(id).append(": ").append(list.getAdapter().getCount()).append(" rows\n");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getAdapter().getView(i, null, list), row);
				out.append(indent).append("  ").append(i).append(":").append(row).append('\n');
			}
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), out, indent + " ");
	}

	private static void texts(View v, StringBuilder row) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			row.append(' ').append(((TextView) v).getText()).append(" |");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), row);
	}

	/** True when the view's animation holds it below full opacity (how main dims offline buttons). */
	public static boolean dimmed(View v) {
		Animation a = v.getAnimation();
		if (!(a instanceof AlphaAnimation))
			return false;
		android.view.animation.Transformation t = new android.view.animation.Transformation();
		a.initialize(1, 1, 1, 1);
		a.getTransformation(a.getStartTime() < 0 ? 0 : a.getStartTime(), t);
		return t.getAlpha() < 1f;
	}
}
