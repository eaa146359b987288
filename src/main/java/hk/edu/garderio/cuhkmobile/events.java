/*
 * Lists events from the RSS feeds, split into a current section and an upcoming section. onCreate
 * records whether a network connection exists, reports a missing one at most once, and starts the
 * load task. The task shows a loading dialog, queries the database, reads both feeds through
 * getEventFromRSS, splits events with isTodayEvent and sorts the current ones, and onPostExecute
 * hands the two lists to eventsAdapter. Tapping an event row opens its link in an external viewer,
 * but only if a connection was found at creation.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.objects.Events;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.DBManager;
import hk.edu.garderio.cuhkmobile.util.DateTimeManager;
import hk.edu.garderio.cuhkmobile.util.LanguageManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lists current and upcoming events read from the RSS feed, in portrait orientation only.
 */
public class events extends baseActivity {
	private int[] eventIDs;
	private boolean hasConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.events);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Checked only here; openDetail and openLink do nothing later when this was false, even if
		// the network comes back.
		hasConnection = NetworkManager.hasNetworkConnection();

		SettingsManager manager = SettingsManager.GetSettingManager();
		// The setting is cleared after the dialog shows, so a missing connection is reported once
		// until something sets it again.
		if (!hasConnection && manager.GetDisplayNetworkError()) {
			showDialog(DIALOG_STORAGE_ERROR);
			manager.SetDisplayNetworkError(false);
		}

		new loadDataAsyncTask().execute();
	}

	/**
	 * Replaces every stored event: all rows are deleted before the JSON is fetched, then each
	 * object is inserted with trimmed names and times. A missing or mistyped field throws
	 * JSONException out of the loop, leaving only the events inserted before it.
	 */
	private void updateEvents() throws JSONException {
		DBManager manager = DBManager.GetDBManager();

		manager.DeleteAllEvent();

		SettingsManager settingManager = SettingsManager.GetSettingManager();

		String json_url = settingManager.GetEventsUpdateURL();

		JSONArray events = NetworkManager.GetJSONFromURL(json_url);

		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);

			manager.InsertEvent(event.getInt("EventID"),
					event.getString("From"), event.getString("To"),
					event.getString("Name_E").trim(),
					event.getString("Name_TC").trim(),
					event.getString("Name_SC").trim(),
					event.getString("Time_E").trim(),
					event.getString("Time_TC").trim(),
					event.getString("Time_SC").trim());
		}

	}

	/**
	 * Hands detailreader the format URL from the settings, the full id list and the tapped
	 * position, so it can step through all events.
	 */
	private void openDetail(int index) {
		if (!hasConnection)
			return;

		SettingsManager settingManager = SettingsManager.GetSettingManager();
		String url = settingManager.GetMobileEventsURL();
		Intent i = new Intent(events.this, detailreader.class);
		i.putExtra("baseURL", url);
		i.putExtra("IDs", eventIDs);
		i.putExtra("index", index);

		startActivity(i);
	}

	private void openLink(String link) {
		if (!hasConnection)
			return;

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(i);
	}

	// dates and times come from the English feed, titles and links from the feed of the given language
	private Events[] getEventFromRSS(Common.ApplicationLanguage language)
			throws Exception {
		// Each item of the English feed is paired with the item at the same position in the chosen
		// language's feed, so both feeds must list events in the same order. The array's length
		// follows the English feed. An exception while parsing is printed, and whatever result
		// holds by then is returned, which is null if it fails before the array is made.
		Events[] result = null;

		String feedUrl = "";

		if (language == Common.ApplicationLanguage.EN) {
			feedUrl = "https://www.cpr.garderio.edu.hk/en/events_rss3";
		} else if (language == Common.ApplicationLanguage.TC) {
			feedUrl = "https://www.cpr.garderio.edu.hk/tc/events_rss3";
		}

		XPath xpathEN = XPathFactory.newInstance().newXPath();
		XPath xpathInternal = XPathFactory.newInstance().newXPath();
		InputSource inputSourceEN = new InputSource(new StringReader(
				NetworkManager
						.GetContentOfURL("https://www.cpr.garderio.edu.hk/en/events_rss3")));
		InputSource inputSourceInternal = new InputSource(new StringReader(
				NetworkManager.GetContentOfURL(feedUrl)));

		try {
			NodeList nodesEN = null;
			NodeList nodesInternal = null;
			nodesEN = (NodeList) xpathEN.evaluate("//item",
					(Document) xpathEN.evaluate("/", inputSourceEN,
							XPathConstants.NODE), XPathConstants.NODESET);
			nodesInternal = (NodeList) xpathInternal.evaluate("//item",
					(Document) xpathInternal.evaluate("/", inputSourceInternal,
							XPathConstants.NODE), XPathConstants.NODESET);

			result = new Events[nodesEN.getLength()];
			for (int i = 0; i < nodesEN.getLength(); i++) {
				Element xmlElementEN = (Element) nodesEN.item(i);
				Element xmlElementInternal = (Element) nodesInternal.item(i);

				String title = xpathInternal.evaluate("./title",
						xmlElementInternal);
				title = Html.fromHtml(title).toString();
				String link = xpathInternal
						.evaluate("./link", xmlElementInternal);
				String startDate = xpathEN.evaluate("./start_date",
						xmlElementEN);
				String endDate = xpathEN.evaluate("./end_date", xmlElementEN);
				String eventTime = xpathEN.evaluate("./time", xmlElementEN);

				eventTime = Html.fromHtml(eventTime).toString();

				SimpleDateFormat fRSS = new SimpleDateFormat("EEE, dd MMM yyyy",
						Locale.ENGLISH);
				SimpleDateFormat fNew = new SimpleDateFormat("yyyy-MM-dd",
						Locale.ENGLISH);

				// Turns text in the pattern "EEE, dd MMM yyyy" into "yyyy-MM-dd". If a date fails
				// to parse, the exception is printed, and that date and any date not yet reached
				// keep their feed text.
				try {
					Date date1 = fRSS.parse(startDate);// covert a String into a
														// Date object
					startDate = fNew.format(date1);

					Date date2 = fRSS.parse(endDate);// covert a String into a
														// Date object
					endDate = fNew.format(date2);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The id given to each event is its position in the English feed.
				result[i] = new Events(i, startDate, endDate, title,
						eventTime, language, link);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private class loadDataAsyncTask extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
		}

		@Override
		protected Object[] doInBackground(Void... cur) {

			DBManager manager;

			try {
				manager = DBManager.GetDBManager();
				// The window passed to the database runs from one day before now to one month
				// after, with the later date given first.
				Calendar dateOneMonthAfterToday = Calendar.getInstance();
				dateOneMonthAfterToday.add(Calendar.MONTH, 1);

				Calendar dateOneDayBeforeToday = Calendar.getInstance();
				dateOneDayBeforeToday.add(Calendar.DATE, -1);

				manager.GetCurrentEventsByLang(
						GetApplicationLanguage(),
						DateTimeManager
								.ConvertDateToStringInDBFormat(dateOneMonthAfterToday),
						DateTimeManager
								.ConvertDateToStringInDBFormat(dateOneDayBeforeToday));
				manager.close();

				Events[] eventsFromRSS = getEventFromRSS(GetApplicationLanguage());

				ArrayList<Events> currentEvent = new ArrayList<Events>();
				ArrayList<Events> upcomingEvent = new ArrayList<Events>();

				// A null result from the feeds yields two empty lists, so the list shows no rows
				// rather than the error dialog.
				if (eventsFromRSS != null) {
					for (Events event : eventsFromRSS)
						if (event.isTodayEvent())
							currentEvent.add(event);
						else
							upcomingEvent.add(event);

					// Only current events are sorted, using the ordering Events defines; upcoming
					// ones keep their feed order.
					Collections.sort(currentEvent);
				}

				// Slot 0 holds current events and slot 1 upcoming events; onPostExecute and
				// eventsAdapter read them in that order.
				return new Object[] { currentEvent, upcomingEvent };
			} catch (Exception ex) {
				Log.e("exception", ex.getClass().getName() + ": "
						+ ex.getMessage());
			}

			// Reached only after an exception, and onPostExecute shows the error dialog for null.
			return null;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			if (result == null) {
				showDialog(DIALOG_STORAGE_ERROR);
			} else {
				ArrayList<Events> currentEvents = (ArrayList<Events>) result[0];
				ArrayList<Events> upcomingEvents = (ArrayList<Events>) result[1];

				// Must be sized before the adapter is built, because setupView writes each event's
				// id into it.
				eventIDs = new int[currentEvents.size() + upcomingEvents.size()];

				ListView eventListView = (ListView) findViewById(R.id.lvEvents);
				eventsAdapter adapter = new eventsAdapter(result);
				eventListView.setAdapter(adapter);
			}

			// The loading dialog is removed on both paths.
			removeDialog(DIALOG_LOADING);
		}
	}

	private class eventsAdapter extends BaseAdapter {
		private View[] items;

		public eventsAdapter(Object[] param) {

			ArrayList<Events> currentEvents = (ArrayList<Events>) param[0];
			ArrayList<Events> upcomingEvents = (ArrayList<Events>) param[1];

			// Each non-empty section gets one header row ahead of its events: 2 current and 3
			// upcoming events give 3 + 4 = 7 rows, and an empty section adds none.
			int currentSectionLength = currentEvents.size() > 0 ? currentEvents.size() + 1 : 0;
			int upcomingSectionLength = upcomingEvents.size() > 0 ? upcomingEvents.size() + 1
					: 0;

			items = new View[currentSectionLength + upcomingSectionLength];

			int viewIndex = 0;
			// index counts events only and skips headers, so eventIDs holds the current events
			// first, then the upcoming ones, in row order.
			int index = 0;

			if (currentEvents.size() > 0) {
				items[viewIndex++] = setupHeaderView(true);

				for (int i = 0; i < currentEvents.size(); i++)
					items[viewIndex++] = setupView(currentEvents.get(i), index++);
			}

			if (upcomingEvents.size() > 0) {
				items[viewIndex++] = setupHeaderView(false);

				for (int i = 0; i < upcomingEvents.size(); i++)
					items[viewIndex++] = setupView(upcomingEvents.get(i), index++);
			}
		}

		private View setupHeaderView(boolean isCurrent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.section_header, null);
			TextView tvSectionHeader = (TextView) itemView
					.findViewById(R.id.tvSectionHeader);

			if (isCurrent)
				tvSectionHeader.setText(LanguageManager.getLanguageManager()
						.getLocalizedString(R.string.event_current));
			else
				tvSectionHeader.setText(LanguageManager.getLanguageManager()
						.getLocalizedString(R.string.event_comming));

			// Headers carry -1 as their tag, unlike event rows, whose tag is their link.
			itemView.setTag(-1);

			return itemView;
		}

		private View setupView(Events theEvent, int index) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.newsitem, null);

			TextView tvItemTitle = (TextView) itemView
					.findViewById(R.id.tvItemTitle);
			TextView tvItemSubTitle = (TextView) itemView
					.findViewById(R.id.tvItemSubTitle);
			ImageView ivItemThumbnail = (ImageView) itemView
					.findViewById(R.id.ivItemThumbnail);

			// store all event id to an array, therefore, we can pass it to the
			// next activity
			eventIDs[index] = theEvent.GetEventID();

			String sTitle = theEvent.GetName();
			String sDisplayDate = theEvent.GetDisplayDate();

			tvItemTitle.setText(sTitle);
			tvItemSubTitle.setText(sDisplayDate);

			// description
			String description = sTitle + " "
					+ theEvent.GetDisplayDate(true) + " "
					+ getString(R.string.ClicktoViewDetail);

			// disable the thumbnail
			ivItemThumbnail.setVisibility(View.GONE);

			// store the link
			itemView.setTag(theEvent.GetLink());
			// The content description joins the title, the long form of the display date and the
			// localized click hint.
			itemView.setContentDescription(description);

			// A click reads back the link stored as the row's tag and opens it through openLink,
			// which does nothing without a connection.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openLink((String) v.getTag());
				}
			});

			return itemView;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is built once in the constructor, so convertView is never reused.
			return items[position];
		}
	}
}
