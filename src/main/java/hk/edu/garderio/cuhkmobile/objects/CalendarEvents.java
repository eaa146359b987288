/*
 * Holds one calendar entry's start and end times, description, type and link, all set in the
 * constructor and returned as they are by the getters.
 */
package hk.edu.garderio.cuhkmobile.objects;

import hk.edu.garderio.cuhkmobile.util.Common;

import java.util.Calendar;

public class CalendarEvents implements Comparable<CalendarEvents> {
	private Calendar from;
	private Calendar to;
	private String description;
	private Common.CalendarEventType type;
	private String link;
	
	public CalendarEvents(Calendar from, Calendar to, String description, Common.CalendarEventType type, String link) {
		this.from = from;
		this.to = to;
		this.description = description;
		this.type = type;
		this.link = link;
	}
	
	public Calendar GetFrom() {
		return from;
	}

	public Calendar GetTo() {
		return to;
	}

	public String GetDescription() {
		return description;
	}

	public Common.CalendarEventType GetType() {
		return type;
	}
	
	public String GetLink() {
		return link;
	}
	
	/**
	 * Compares by the declaration position of the type enum alone, so a sort groups entries by
	 * type, and two entries of the same type compare as 0 whatever their dates.
	 */
	@Override
	public int compareTo(CalendarEvents other) {
		if (this.GetType().ordinal() > other.GetType().ordinal()) {
			return 1;
		} else if (this.GetType().ordinal() < other.GetType().ordinal()) {
			return -1;
		} else {
			return 0;
		}
	}
}
