/*
 * Shows a month as a grid of day cells and tracks the selected day through a CalendarWrapper. init
 * inflates the layout, sizes a header row and six rows of seven cells, and connects the previous
 * and next buttons to addMonth. The wrapper's date-changed callback detects a new month, clears
 * its events and notifies the month listener. Cells are drawn only once events arrive through
 * SetEvents, and only then do taps work: a single shared overlay is moved onto the tapped cell and
 * the wrapper's selected day is updated.
 */
package hk.edu.garderio.cuhkmobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.R;
import hk.edu.garderio.cuhkmobile.util.CalendarWrapper;
import hk.edu.garderio.cuhkmobile.util.Common.CalendarEventType;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarView extends LinearLayout {

	/**
	 * Events are null when this fires, and the grid is not redrawn until SetEvents is called.
	 */
	public interface OnMonthChangedListener {
		public void onMonthChanged(CalendarView calendarView);
	}

	/**
	 * Fired after a tapped cell has become the selection.
	 */
	public interface OnSelectedDayChangedListener {
		public void onSelectedDayChanged(CalendarView calendarView);
	}

	private TextView mTvCalendarTitle;
    private CalendarWrapper _calendar;
	/**
	 * Year and month last seen, which _dateChanged compares against to tell a month change from a
	 * day change.
	 */
	private int _currentYear;
	private int _currentMonth;
	private String _language;
	private TableLayout _days;
	/**
	 * _selectedView is one overlay reused for every selection, and _lastSelected is the cell
	 * holding it; it must be removed from that cell before being added elsewhere, because a view
	 * can have only one parent.
	 */
	private View _lastSelected;
	private View _selectedView;

	// previous and next month buttons
	private View mNext;
	private View mPrev;

	private OnMonthChangedListener _onMonthChangedListener;
	private OnSelectedDayChangedListener _onSelectedDayChangedListener;
	private SimpleDateFormat _accessibleDateFormatter;

	public CalendarView(Context paramContext) {
		super(paramContext);
		init(paramContext);
	}

	public CalendarView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		init(paramContext);
	}

	public void setOnMonthChangedListener(
			OnMonthChangedListener paramOnMonthChangedListener) {
		_onMonthChangedListener = paramOnMonthChangedListener;
	}

	public void setOnSelectedDayChangedListener(
			OnSelectedDayChangedListener paramOnSelectedDayChangedListener) {
		_onSelectedDayChangedListener = paramOnSelectedDayChangedListener;
	}

	public Calendar getVisibleStartDate() {
		return _calendar.getVisibleStartDate();
	}

	public Calendar getVisibleEndDate() {
		return _calendar.getVisibleEndDate();
	}

	public Calendar getSelectedDay() {
		return _calendar.getSelectedDay();
	}

	/**
	 * Each list belongs to one visible cell and is indexed like the wrapper's days array.
	 */
	public void SetEvents(ArrayList<CalendarEventType>[] events) {
		_calendar.SetEvents(events);
		refreshDayCells();
	}

	private void init(Context paramContext) {
		View localView = LayoutInflater.from(paramContext).inflate(
				R.layout.calendarview, this, true);

		// The shorter display side sizes the grid, so it fits in either orientation.
		Display display = ((WindowManager)paramContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int gridWidth = Math.min(display.getWidth(), display.getHeight());
		int cellWidth = gridWidth / 7;
		
		// The seventh column takes the remainder of the division; 1080 px gives six 154 px columns
		// and one of 156 px.
		int[] columnWidths = { cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, cellWidth, gridWidth - cellWidth * 6 };

		// Calendar Converter:
		_calendar = new CalendarWrapper();

		_days = (TableLayout) localView.findViewById(R.id.days);
		mTvCalendarTitle = (TextView) localView.findViewById(R.id.tvCalendarTitle);

		mPrev = localView.findViewById(R.id.iBtnPrev);
		mNext = localView.findViewById(R.id.iBtnNext);

		_language = SettingsManager.GetSettingManager().GetLanguage();
		refreshCurrentDate();

		String[] shortText, longText;

		// Any language other than en gets the Chinese labels.
		if (_language.equals("en")) {
			shortText = new String[] { "Sun", "Mon", "Tue", "Wed", "Thr",
					"Fri", "Sat" };
			longText = new String[] { "Sunday", "Monday", "Tuesday",
					"Wednesday", "Thursday", "Friday", "Saturday" };
		} else {
			shortText = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四",
					"星期五", "星期六" };
			longText = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四",
					"星期五", "星期六" };
		}

		// Formats the spoken description of each cell in the display language.
		_accessibleDateFormatter = new SimpleDateFormat("EEEE, MMMM d",
				_language.equals("en") ? Locale.ENGLISH : Locale.TRADITIONAL_CHINESE);

		// Populate weekday names.
		TableRow daysHeader = (TableRow) _days.getChildAt(0);
		// Child 0 of the table is the header row.
		for (int i = 0; i < 7; ++i) {
			TextView weekday = (TextView) daysHeader.getChildAt(i);
			weekday.setText(shortText[i]);
			weekday.setContentDescription(longText[i]);
			ViewGroup.LayoutParams TextViewLayoutInfo = weekday.getLayoutParams();
			TextViewLayoutInfo.width = columnWidths[i];
			weekday.setLayoutParams(TextViewLayoutInfo);
		}

		// Create day cells.
		for (int i = 1; i < 7; i++)
		{
			// Rows 1 to 6 follow the header, and each cell is square, with the basic column width
			// as its height.
			TableRow row = (TableRow) _days.getChildAt(i);
			for (int j = 0; j < 7; j++) {
	                // getLayoutParams is read after addView, once the row has given the cell its
	                // parameters.
	                View v = LayoutInflater.from(paramContext).inflate(R.layout.calender_cell, null, false);

				v.setOnClickListener(_dayClicked);
				row.addView(v);
				ViewGroup.LayoutParams TextViewLayoutInfo = v.getLayoutParams();
				TextViewLayoutInfo.width = columnWidths[j];
				TextViewLayoutInfo.height = cellWidth;
				v.setLayoutParams(TextViewLayoutInfo);
			}
		}

		// Populate the day numbers.
		refreshDayCells();

		// Cell shown over the selected date, with highlighted background and white text.
		_selectedView = LayoutInflater.from(paramContext).inflate(
				R.layout.calender_cell, null, false);
		_selectedView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.calendar_cell_selected));
		((TextView) _selectedView.findViewById(R.id.tvCalendarDay))
				.setTextColor(Color.WHITE);
		((TextView) _selectedView.findViewById(R.id.tv1stCalendarEvent))
				.setTextColor(Color.WHITE);
		((TextView) _selectedView.findViewById(R.id.tv2ndCalendarEvent))
				.setTextColor(Color.WHITE);
		((TextView) _selectedView.findViewById(R.id.tv3rdCalendarEvent))
				.setTextColor(Color.WHITE);

		// Registered after the cells exist, because the callback redraws them.
		_calendar.setOnDateChangedListener(_dateChanged);
		mPrev.setOnClickListener(_incrementClicked);
		mNext.setOnClickListener(_incrementClicked);

		refreshUpText();

	}

	/**
	 * Draws only when the wrapper holds events; otherwise the cells keep what they showed before.
	 */
	private void refreshDayCells() {
		int[] array = _calendar.getDaysArray();
		Calendar[] dayArray = _calendar.getClanderDays();

		if (_calendar.GetEvents() != null) {

			TableRow row5 = (TableRow) findViewById(R.id.CalendarRow5);
			TableRow row6 = (TableRow) findViewById(R.id.CalendarRow6);

			// The visible span is four, five or six weeks, and rows 5 and 6 are hidden to match.
			if (array.length == 28) {
				row5.setVisibility(View.GONE);
				row6.setVisibility(View.GONE);
			} else if (array.length == 35) {
				row5.setVisibility(View.VISIBLE);
				row6.setVisibility(View.GONE);
			} else if (array.length == 42) {
				row5.setVisibility(View.VISIBLE);
				row6.setVisibility(View.VISIBLE);
			}

			Calendar currentDate = Calendar.getInstance();
			Calendar selectedDate = getSelectedDay();
			ArrayList<CalendarEventType>[] eventsArray = _calendar.GetEvents();

			// count marks which month a cell belongs to. It starts at -1 and rises at each day 1,
			// so leading days of the previous month get -1, this month 0 and trailing days 1. For
			// example, a span starting 29, 30, 31, 1 gives -1 to its first three cells.
			int count = -1;
			// x is the table row, starting at 1 to skip the header, and y is the column.
			int x = 1;
			int y = 0;

			for (int i = 0; i < array.length; i++) {
				if (array[i] == 1)
					count++;

				TableRow tr = (TableRow) _days.getChildAt(x);
				View c = tr.getChildAt(y);
				c.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.calendar_cell));

				TextView textDayNumber = (TextView) c.findViewById(R.id.tvCalendarDay);
				ArrayList<CalendarEventType> events = eventsArray[i];

				String contentDescription = _accessibleDateFormatter.format(dayArray[i].getTime());

				// The count check stops a same-numbered day of a neighbouring month from being
				// marked as today.
				if ((array[i] == currentDate.get(Calendar.DAY_OF_MONTH))
						&& (_calendar.getMonth() == currentDate
								.get(Calendar.MONTH))
						&& (_calendar.getYear() == currentDate
								.get(Calendar.YEAR)) && count == 0) {
					c.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.calendar_cell_today));

					contentDescription += " " + getResources().getString(R.string.almanac_today);
				}

				if (events.size() > 0) {
					contentDescription += " " + String.format(getResources().getString(R.string.almanac_day_events), events.size());
				}
				setCalendarCell(c, array[i], contentDescription, events,
						true);

				// Cells without events are coloured here, while setCalendarCell colours the rest
				// from their first event. Column 0 takes the holiday colour, other current-month
				// days dark grey, and neighbouring-month days grey.
				if (events.size() == 0) {
					if (y == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.holiday));
					} else {
						if (count == 0) {
							textDayNumber.setTextColor(Color.DKGRAY);
						} else {
							textDayNumber.setTextColor(Color.GRAY);
						}
					}
				}

				// Moves the shared overlay onto the selected day's cell and copies the cell's size
				// so the overlay covers it.
				if ((array[i] == selectedDate.get(Calendar.DAY_OF_MONTH))
						&& (_calendar.getMonth() == selectedDate
								.get(Calendar.MONTH))
						&& (count == 0)) {
					setCalendarCell(_selectedView, array[i],
							contentDescription, events, false);
					// The overlay may still be on a cell when events come again for this month.
					if (_lastSelected != null) {
						((RelativeLayout) (_lastSelected)).removeView(_selectedView);
					}
					((RelativeLayout) c).addView(_selectedView);
					ViewGroup.LayoutParams selectedViewLayout = _selectedView
							.getLayoutParams();
					ViewGroup.LayoutParams cViewLayout = c.getLayoutParams();
					selectedViewLayout.width = cViewLayout.width;
					selectedViewLayout.height = cViewLayout.height;
					_selectedView.setLayoutParams(selectedViewLayout);
					_lastSelected = c;
				}

				// _dayClicked reads this tag: month offset, day number, index into the events
				// array, and description.
				c.setTag(new Object[] { count, array[i], i,
						contentDescription });

				y++;
				if (y == 7) {
					y = 0;
					x++;
				}
			}
		}
	}

	private CalendarWrapper.OnDateChangedListener _dateChanged = new CalendarWrapper.OnDateChangedListener() {

		public void onDateChanged(CalendarWrapper updatedCalendar) {
			// Comparing with the stored year and month tells a new month from a change of day
			// only.
			Boolean monthChanged = (_currentYear != updatedCalendar.getYear()
					|| _currentMonth != updatedCalendar.getMonth());

			if (monthChanged) {
				// With events cleared, refreshDayCells returns without drawing and _dayClicked
				// ignores taps until SetEvents is called again.
				updatedCalendar.SetEvents(null);
				if (_lastSelected != null) {
					((RelativeLayout) (_lastSelected))
							.removeView(_selectedView);
				}
				refreshDayCells();
				invokeMonthChangedListener();
			}

			// Stored after the comparison so the next callback compares against the new month.
			refreshCurrentDate();
			refreshUpText();
		}

	};

	private View.OnClickListener _incrementClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons share this listener, and any view other than mNext steps back.
			int increment = (v == mNext) ? 1 : -1;
			_calendar.addMonth(increment);
		}
	};

	private OnClickListener _dayClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cells take their tags, and taps, once events are supplied.
			if (v.getTag() == null || _calendar.GetEvents() == null)
				return;
			// Removed first because the overlay can have only one parent.
			if (_lastSelected != null) {
				((RelativeLayout) (_lastSelected)).removeView(_selectedView);
			}
			Object[] tag = (Object[]) v.getTag();
			
			setCalendarCell(_selectedView, (Integer) tag[1],
					tag[3].toString(),
					_calendar.GetEvents()[(Integer) tag[2]], false);

			((RelativeLayout) v).addView(_selectedView);

			ViewGroup.LayoutParams selectedViewLayout = _selectedView.getLayoutParams();
			ViewGroup.LayoutParams vLayout = v.getLayoutParams();
			selectedViewLayout.width = vLayout.width;
			selectedViewLayout.height = vLayout.height;

			_selectedView.setLayoutParams(selectedViewLayout);

			_lastSelected = v;

			// The month offset in tag[0] lets a tap on a greyed neighbouring-month day move the
			// wrapper to that month; if that fires _dateChanged, the overlay just added is removed
			// again.
			_calendar.addMonthSetDay((Integer) tag[0], (Integer) tag[1]);
			invokeSelectedDayChangedListener();
		}
	};

	private void refreshUpText() {
		// The title follows the selected day, not the visible span, and the Chinese pattern puts
		// the year first.
		SimpleDateFormat sdf = _language.equals("en") ? new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH) : new SimpleDateFormat("yyyy年 MMMM", Locale.TRADITIONAL_CHINESE);
		mTvCalendarTitle.setText(sdf.format(getSelectedDay().getTime()));
	}

	private void refreshCurrentDate() {
		_currentYear = _calendar.getYear();
		_currentMonth = _calendar.getMonth();
	}

	private void invokeMonthChangedListener() {
		if (_onMonthChangedListener != null) {
			_onMonthChangedListener.onMonthChanged(this);
		}
	}

	private void invokeSelectedDayChangedListener() {
		if (_onSelectedDayChangedListener != null) {
			_onSelectedDayChangedListener.onSelectedDayChanged(this);
		}
	}

	/**
	 * colored is false for the overlay so it keeps its white text; on grid cells the day number
	 * takes the colour of the first event.
	 */
	private void setCalendarCell(View cell, int dayNumber,
			String contentDescription, ArrayList<CalendarEventType> events,
			boolean colored) {
		TextView textDayNumber = (TextView) cell
				.findViewById(R.id.tvCalendarDay);
		TextView[] textEvents =  {
				(TextView) cell.findViewById(R.id.tv1stCalendarEvent),
				(TextView) cell.findViewById(R.id.tv2ndCalendarEvent),
				(TextView) cell.findViewById(R.id.tv3rdCalendarEvent) };
		// All markers are hidden first because the same cells are reused for every month.
		for (int i = 0; i < 3; i++) {
			textEvents[i].setVisibility(View.GONE);
		}
		cell.setContentDescription(contentDescription);
		textDayNumber.setText(dayNumber + "");

		// at most three event markers fit in a cell
		for (int i = 0; i < events.size() && i < 3; i++) {
			textEvents[i].setVisibility(View.VISIBLE);
			if (colored) {
				// Each type sets its marker's colour and, for the first event, the day number's
				// colour.
				switch (events.get(i)) {
				case Holiday:
					textEvents[i]
							.setTextColor(getResources().getColor(R.color.holiday));
					if (i == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.holiday));
					}
					break;
				case Exam:
					textEvents[i]
							.setTextColor(getResources().getColor(R.color.exam));
					if (i == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.exam));
					}
					break;
				case Course:
					textEvents[i].setTextColor(getResources().getColor(
							R.color.course));
					if (i == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.course));
					}
					break;
				case Term:
					textEvents[i]
							.setTextColor(getResources().getColor(R.color.term));
					if (i == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.term));
					}
					break;
				case SpecialEvents:
					textEvents[i].setTextColor(getResources().getColor(
							R.color.specialEvent));
					if (i == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.specialEvent));
					}
					break;
				case Score:
					textEvents[i].setTextColor(getResources().getColor(R.color.score));
					if (i == 0) {
						textDayNumber.setTextColor(getResources().getColor(
								R.color.score));
					}
					break;
				case Unknown:
					textEvents[i].setTextColor(Color.BLACK);
					if (i == 0) {
						textDayNumber.setTextColor(Color.BLACK);
					}
					break;
				}
			}
		}
	}
}
