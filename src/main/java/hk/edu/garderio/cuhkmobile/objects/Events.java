/*
 * Represents a listed event whose start and end arrive as database-format strings and are parsed
 * into Calendar values when it is built. Its display text depends on two things: whether the
 * current moment falls within the from–to period, as judged by DateTimeManager, and whether from
 * and to are the same instant. Sorting puts the earliest end first.
 */
package hk.edu.garderio.cuhkmobile.objects;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;
import hk.edu.garderio.cuhkmobile.R;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.DateTimeManager;

import java.util.Calendar;

public class Events implements Comparable<Events> {
	private int eventID;
	private Calendar from;
	private Calendar to;
	private String name;
	private String time;
	private Common.ApplicationLanguage lang;
	private String link;
	
	/**
	 * from and to must be in the database date format that DateTimeManager parses.
	 */
	public Events(int eventID, String from, String to, String name, String time, Common.ApplicationLanguage lang, String link) {
		this.eventID = eventID;
		this.from = DateTimeManager.ConvertStringToCalendarWithDBFormat(from);
		this.to = DateTimeManager.ConvertStringToCalendarWithDBFormat(to);
		this.name = name;
		this.time = time;
		this.lang = lang;
		this.link = link;
	}

	public int GetEventID() {
		return eventID;
	}

	public Calendar GetFrom() {
		return from;
	}

	public Calendar GetTo() {
		return to;
	}

	public String GetName() {
		return name;
	}

	public String GetTime() {
		return time;
	}

	public String GetLink() {
		return link;
	}

	public boolean isTodayEvent() {
		return DateTimeManager.isDateWithPeroid(Calendar.getInstance(), this.from, this.to);
	}
	
	public String GetDisplayDate() {
		return this.GetDisplayDate(false);
	}
	
	/**
	 * There are four cases. Today with from equal to to gives only the stored time string. Today
	 * with a span gives the "until" text plus the end date. Not today with from equal to to gives
	 * the start date plus the time. Otherwise the coming-display format is filled with both dates.
	 * accessibilityString swaps the plain date format for the spoken form in the event's language.
	 */
	public String GetDisplayDate(boolean accessibilityString) {
		if (isTodayEvent()) {
			if (this.from.compareTo(to)==0) {
				return time;
			} else {
				return CUHKMobileApp.GetContext().getString(R.string.event_until) + 
					   ((accessibilityString)?DateTimeManager.GetAccessibilityStringForDate(to, this.lang):DateTimeManager.ConvertDateToString(to));
			}
		} else {
			if (this.from.compareTo(to)==0) {
				return ((accessibilityString)?DateTimeManager.GetAccessibilityStringForDate(from, this.lang):DateTimeManager.ConvertDateToString(from)) + " " + time;
			} else {
				return String.format(	CUHKMobileApp.GetContext().getString(R.string.event_coming_display),
										((accessibilityString)?DateTimeManager.GetAccessibilityStringForDate(from, this.lang):DateTimeManager.ConvertDateToString(from)),
										((accessibilityString)?DateTimeManager.GetAccessibilityStringForDate(to, this.lang):DateTimeManager.ConvertDateToString(to)));
			}
		}
	}
	
	/**
	 * Events ending earlier come first. On equal end dates the comparison is reversed, so the
	 * later start comes first; for example, two events ending on the same day that start on the
	 * 3rd and the 1st sort with the one starting on the 3rd first. The event ID breaks any
	 * remaining tie in ascending order.
	 */
	@Override
	public int compareTo(Events other) {
		if (DateTimeManager.isDateBefore(GetTo(), other.GetTo())) {
			return -1;
		} else if (DateTimeManager.isDateAfter(GetTo(), other.GetTo())) {
			return 1;
		} else if (DateTimeManager.isDateBefore(GetFrom(), other.GetFrom())) {
			return 1;
		} else if (DateTimeManager.isDateAfter(GetFrom(), other.GetFrom())) {
			return -1;
		} else if (GetEventID() < other.GetEventID()) {
			return -1;
		} else if (GetEventID() > other.GetEventID()) {
			return 1;
		} else {
			return 0;
		}
	}
}
