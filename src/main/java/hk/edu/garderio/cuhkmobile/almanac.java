/*
 * Shows an academic calendar. Special-date periods from the local Dates XML file for the app
 * language are loaded once in the background, sorted, then spread over the days the CalendarView
 * currently shows. setDataSource runs after loading and after each month change; it rebuilds the
 * date-to-events map and the per-day type lists the calendar draws. setEvents then reads that map
 * for the chosen day and fills the list below, whose rows open the period's link when one exists
 * and the network is up. A help button swaps the calendar for the colour legend.
 */
package hk.edu.garderio.cuhkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.objects.CalendarEvents;
import hk.edu.garderio.cuhkmobile.ui.CalendarView;
import hk.edu.garderio.cuhkmobile.util.Common.CalendarEventType;
import hk.edu.garderio.cuhkmobile.util.DateTimeManager;
import hk.edu.garderio.cuhkmobile.util.NetworkManager;
import hk.edu.garderio.cuhkmobile.util.XMLManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class almanac extends baseActivity {
	
	/**
	 * Maps a date string from DateTimeManager.ConvertDateToString to the periods shown on that day
	 * within the visible range; setDataSource rebuilds it.
	 */
	private HashMap<String, ArrayList<CalendarEvents>> dataSource;
	/**
	 * Every loaded period in sorted order; the background task fills it and setDataSource reads
	 * it.
	 */
	private ArrayList<CalendarEvents> events;
	
	private CalendarView calendar;

	/**
	 * True while the legend replaces the calendar.
	 */
	private boolean mIsShowHelp = false;
	private ImageButton mBtnHelp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.almanac);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		dataSource = new HashMap<String, ArrayList<CalendarEvents>>();
		events = new ArrayList<CalendarEvents>();
		
		calendar = (CalendarView) findViewById(R.id.calendar_view);
		calendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {

			@Override
			public void onSelectedDayChanged(CalendarView v) {
				setEvents(v.getSelectedDay());
				
			}
		});
		calendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {

			@Override
			public void onMonthChanged(CalendarView v) {
				// A new month changes the visible range, so the map is rebuilt before the list is
				// refreshed.
				setDataSource();
				setEvents(v.getSelectedDay());
			}
		});
		
		mBtnHelp = (ImageButton) findViewById(R.id.btnHelp);
		mBtnHelp.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIsShowHelp = !mIsShowHelp;
				
				findViewById(R.id.viewCalendar).setVisibility(mIsShowHelp ? View.GONE : View.VISIBLE);
				findViewById(R.id.viewLegend).setVisibility(mIsShowHelp ? View.VISIBLE : View.GONE);
				mBtnHelp.setImageDrawable(getResources().getDrawable(mIsShowHelp ? R.drawable.ic_close : R.drawable.ic_help));
			}
		});
		
		loadDataAsyncTask task = new loadDataAsyncTask();
		task.execute();
	}

	private class loadDataAsyncTask extends AsyncTask<Void, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(Void... arg0) {
			// Slot 0 holds the exception, or stays null on success; the periods go straight into
			// the events field.
			Object[] result = new Object[] { null };
			
			try
			{
				// Initialises the Dates file before GetXMLFile reads it.
				XMLManager.InitialXMLFile("Dates", GetApplicationLanguage());
				
				List<?> nodes = XMLManager.GetXMLFile("Dates", GetApplicationLanguage()).selectNodes("/Dates/SpecialDates/Period");
		
				CalendarEventType eventType = CalendarEventType.Unknown;
				for (int i = 0; i < nodes.size(); i++)
				{
					Element node = (Element) nodes.get(i);
					
					String type = node.attributeValue("Type");
					
					// Type matching ignores case; any other value becomes Unknown.
					if (type.equalsIgnoreCase("Holiday"))
						eventType = CalendarEventType.Holiday;
					else if (type.equalsIgnoreCase("Exam"))
						eventType = CalendarEventType.Exam;
					else if (type.equalsIgnoreCase("Course"))
						eventType = CalendarEventType.Course;
					else if (type.equalsIgnoreCase("Term"))
						eventType = CalendarEventType.Term;
					else if (type.equalsIgnoreCase("Events"))
						eventType = CalendarEventType.SpecialEvents;
					else if (type.equalsIgnoreCase("Score"))
						eventType = CalendarEventType.Score;
					else
						eventType = CalendarEventType.Unknown;
					
					// A period without a Link attribute gets an empty link, which later hides the
					// more icon and makes taps do nothing.
					String strLink = "";
					
					if (node.attributeValue("Link") != null)
						strLink = node.attributeValue("Link");
					
					// From and To are parsed by DateTimeManager; the element text, trimmed and
					// with literal backslash-n turned into line breaks, becomes the description.
					CalendarEvents e = new CalendarEvents(
							DateTimeManager.ConvertStringToCalendar(node.attributeValue("From")),
							DateTimeManager.ConvertStringToCalendar(node.attributeValue("To")),
							node.getStringValue().trim().replace("\\n", "\n"),
							eventType,
							strLink
							);
					
					events.add(e);
				}
				
				// Sorting uses CalendarEvents' own ordering; setDataSource depends on this order
				// when it checks whether a holiday is already listed for a day.
				Collections.sort(events);
			}
			catch (Exception ex)
			{
				Log.e("exception", ex.getClass().getName() + ": " + ex.getMessage());
				result[0] = ex;
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Loading dialog
			showDialog(DIALOG_LOADING);
		}
		
		@Override
		protected void onPostExecute(Object[] result)
		{
			removeDialog(DIALOG_LOADING);
			
			if (result[0] != null)
			{
				// Error dialog
				showDialog(DIALOG_STORAGE_ERROR);
			}
			else
			{
				setDataSource();
				
				// The first list shows today, not the calendar's selected day.
				setEvents(Calendar.getInstance());
			}
		}
	}
	
	/**
	 * Prebuilds one view per period and returns it from getView, ignoring convertView.
	 */
	public class ListViewAdapter extends BaseAdapter
	{
		View[] itemViews;
		
		public ListViewAdapter(ArrayList<CalendarEvents> data)
		{
			itemViews = new View[data.size()];
			for (int i = 0; i < itemViews.length; i++)
			{
				itemViews[i] = makeItemView(data.get(i));
			}
		}

		public int getCount() {
			return itemViews.length;
		}

		public View getItem(int position) {
			return itemViews[position];
		}

		public long getItemId(int position) {
			return position;
		}
		
		private View makeItemView(CalendarEvents event)
		{
			// Reuses the contact row layout: the phone icon and number are hidden and the text is
			// centred vertically so the description stands alone.
			View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contactrow, null);
			
			// Set the GUI objects
			TextView tvContactDept = (TextView) v.findViewById(R.id.tvContactDept);
			TextView tvContactPhone = (TextView) v.findViewById(R.id.tvContactPhone);
			ImageView ivContactMore = (ImageView) v.findViewById(R.id.ivContactMore);
			ImageView ivContactPhone = (ImageView) v.findViewById(R.id.ivContactPhoneIcon);
			
			// Adjust the style
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvContactDept.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			tvContactDept.setLayoutParams(params);
			ivContactPhone.setVisibility(View.GONE);
			tvContactPhone.setVisibility(View.GONE);
			
			// Fill up the information
			tvContactDept.setText(event.GetDescription());
			// Text colour follows the period type; Unknown is drawn in black.
			switch (event.GetType())
			{
				case Holiday:
					tvContactDept.setTextColor(getResources().getColor(R.color.holiday));
					break;
				case Exam:
					tvContactDept.setTextColor(getResources().getColor(R.color.exam));
					break;
				case Course:
					tvContactDept.setTextColor(getResources().getColor(R.color.course));
					break;
				case Term:
					tvContactDept.setTextColor(getResources().getColor(R.color.term));
					break;
				case SpecialEvents:
					tvContactDept.setTextColor(getResources().getColor(R.color.specialEvent));
					break;
				case Score:
					tvContactDept.setTextColor(getResources().getColor(R.color.score));
					break;
				case Unknown:
					tvContactDept.setTextColor(Color.BLACK);
					break;
			}
			
			// Assign the link
			String link = event.GetLink();
			v.setTag(link);
			// The Button string is appended to the description that accessibility services read
			// out.
			v.setContentDescription(event.GetDescription() + getString(R.string.Button));
			
			// If link is empty or there is no network, hide the icon
			if (link.length() == 0 || !NetworkManager.hasNetworkConnection())
			{
				ivContactMore.setVisibility(View.GONE);
			}
			else
			{
				ivContactMore.setVisibility(View.VISIBLE);
			}
			
			return v;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return itemViews[position];
		}
	}
	
	/**
	 * Rebuilds dataSource and the per-day type lists for the range the calendar shows; events must
	 * already be loaded and sorted.
	 */
	private void setDataSource()
	{
		Calendar startDate = calendar.getVisibleStartDate();
		Calendar endDate = calendar.getVisibleEndDate();
		
		// The day count includes both ends: ends 34 days apart give 35 slots, indexes 0 to 34.
		int countDays = DateTimeManager.CalculateDaysBetween(endDate, startDate) + 1;
		ArrayList<CalendarEventType>[] visibleEvents = new ArrayList[countDays];
		
		for (int i = 0; i < countDays; i++)
			visibleEvents[i] = new ArrayList<CalendarEventType>();
		
		// Entries from the previous range are dropped so that only visible days remain.
		dataSource.clear();
		
		for (CalendarEvents event : events)
		{	
			// A period shows when it starts, ends or is under way in the visible range.
			if (DateTimeManager.isDateWithPeroid(event.GetFrom(), startDate, endDate) ||
				DateTimeManager.isDateWithPeroid(event.GetTo(), startDate, endDate) ||
				DateTimeManager.isDateWithPeroid(startDate, event.GetFrom(), event.GetTo()))
			{
				// Index 0 unless the period starts after the first visible day; a period starting
				// 3 days in gets startDateIndex 3.
				int startDateIndex = 0;
				
				if (DateTimeManager.isDateBefore(startDate, event.GetFrom()))
				{
					startDateIndex = DateTimeManager.CalculateDaysBetween(event.GetFrom(), startDate);
				}
				
				// The period is clipped at the last visible day, so a period ending past it gets
				// the last index.
				int endDateIndex = DateTimeManager.CalculateDaysBetween(DateTimeManager.isDateBefore(endDate, event.GetTo()) ? endDate : event.GetTo(), startDate);
				
				// The length check also stops the loop if the computed end index runs past the
				// array.
				for (int i = startDateIndex; i <= endDateIndex && i < visibleEvents.length; i++)
				{
					// Cloning leaves startDate unchanged while the loop steps through the days.
					Calendar currentDate = (Calendar) startDate.clone();
					currentDate.add(Calendar.DATE, i);
					
					String dateString = DateTimeManager.ConvertDateToString(currentDate);
					
					// Ignore exams on Sundays
					if (currentDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && event.GetType() == CalendarEventType.Exam)
						continue;
					
					// The key is created only after the Sunday check, so a Sunday that has only
					// exams gets no entry.
					if (!dataSource.containsKey(dateString))
						dataSource.put(dateString, new ArrayList<CalendarEvents>());

					if (event.GetType() == CalendarEventType.Exam)
					{
						// Only holidays already added to this date block the exam, so a holiday
						// that sorts after the exam does not remove it.
						boolean isHoliday = false;

						for (CalendarEvents e : dataSource.get(dateString))
						{
							if (e.GetType() == CalendarEventType.Holiday)
							{
								isHoliday = true;
								break;
							}
						}
						
						if (!isHoliday)
						{
							visibleEvents[i].add(event.GetType());
							dataSource.get(dateString).add(event);
						}
					}
					else
					{
						visibleEvents[i].add(event.GetType());
						dataSource.get(dateString).add(event);
					}
				}
			}
		}
		
		// The calendar gets one type list per visible day, with index 0 at startDate.
		calendar.SetEvents(visibleEvents);
	}
	
	/**
	 * Shows the periods stored for the given day, or hides the list when that day has none.
	 */
	private void setEvents(Calendar date)
	{
		String dateString = DateTimeManager.ConvertDateToString(date);
		ListView dailyEventsListView = (ListView) findViewById(R.id.lvCalendarEvents);
		
		// If the day is in the data source
		if (dataSource.containsKey(dateString))
		{
			dailyEventsListView.setVisibility(View.VISIBLE);
			
			ArrayList<CalendarEvents> data = dataSource.get(dateString);
			dailyEventsListView.setAdapter(new ListViewAdapter(data));

			// Without a network no tap listener is set here, which matches the hidden more icons.
			if (NetworkManager.hasNetworkConnection())
			{
				dailyEventsListView.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int pos, long arg3) {
						String strUrl = v.getTag().toString();
						
						// Periods without a link have an empty tag, so taps on them do nothing.
						if (strUrl.length() > 0)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
							startActivity(intent);
						}
					}});
			}
		}
		else
		{
			dailyEventsListView.setVisibility(View.GONE);
		}
	}
}
