package hk.edu.garderio.cuhkmobile.util;

import hk.edu.garderio.cuhkmobile.util.Common.CalendarEventType;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month model behind CalendarView. The selected day starts as today, and its month is the one
 * shown. The visible grid runs in whole weeks starting on Sunday: the days of the month before
 * that fill the first week, the month itself, then the days of the next month that fill the last
 * week, so it is 28, 35 or 42 cells long.
 */
public class CalendarWrapper {

    public interface OnDateChangedListener {
        public void onDateChanged(CalendarWrapper sc);
    }

    private Calendar _calendar;
    private ArrayList<CalendarEventType>[] _events;
    private OnDateChangedListener _onDateChangedListener;

    public CalendarWrapper() {
        _calendar = Calendar.getInstance();
        // Midnight, so that whole days separate the selected day and the visible cells.
        _calendar.set(Calendar.HOUR_OF_DAY, 0);
        _calendar.set(Calendar.MINUTE, 0);
        _calendar.set(Calendar.SECOND, 0);
        _calendar.set(Calendar.MILLISECOND, 0);
    }

    public int getYear() {
        return _calendar.get(Calendar.YEAR);
    }

    /**
     * 0-based, as Calendar.MONTH.
     */
    public int getMonth() {
        return _calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return _calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * A copy, so callers cannot move the selection.
     */
    public Calendar getSelectedDay() {
        return (Calendar) _calendar.clone();
    }

    /**
     * First cell: the Sunday on or before the 1st of the shown month.
     */
    public Calendar getVisibleStartDate() {
        Calendar start = (Calendar) _calendar.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.DATE, Calendar.SUNDAY - start.get(Calendar.DAY_OF_WEEK));
        return start;
    }

    /**
     * Last cell: the Saturday on or after the last day of the shown month.
     */
    public Calendar getVisibleEndDate() {
        Calendar end = (Calendar) _calendar.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.add(Calendar.DATE, Calendar.SATURDAY - end.get(Calendar.DAY_OF_WEEK));
        return end;
    }

    /**
     * One Calendar per visible cell, from getVisibleStartDate to getVisibleEndDate.
     */
    public Calendar[] getClanderDays() {
        Calendar start = getVisibleStartDate();
        Calendar end = getVisibleEndDate();
        ArrayList<Calendar> days = new ArrayList<Calendar>();
        for (Calendar day = start; !day.after(end); day.add(Calendar.DATE, 1)) {
            days.add((Calendar) day.clone());
        }
        return days.toArray(new Calendar[days.size()]);
    }

    /**
     * The day numbers of getClanderDays. For example, a 30-day month starting on a Tuesday gives
     * the last two days of the month before, 1 to 30, then 1 to 3.
     */
    public int[] getDaysArray() {
        Calendar[] days = getClanderDays();
        int[] result = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            result[i] = days[i].get(Calendar.DAY_OF_MONTH);
        }
        return result;
    }

    /**
     * Event types per visible cell, in the order of getDaysArray. null means none are loaded.
     */
    public void SetEvents(ArrayList<CalendarEventType>[] events) {
        _events = events;
    }

    public ArrayList<CalendarEventType>[] GetEvents() {
        return _events;
    }

    /**
     * Moves the selected day by whole months. A day past the end of the new month becomes its last
     * day, e.g. 31 January plus one month gives the last day of February.
     */
    public void addMonth(int months) {
        _calendar.add(Calendar.MONTH, months);
        invokeDateChangedListener();
    }

    /**
     * Selects the given day of the month monthOffset months from the shown one (-1 for a leading
     * cell, 0 for the month, 1 for a trailing cell).
     */
    public void addMonthSetDay(int monthOffset, int day) {
        _calendar.set(Calendar.DAY_OF_MONTH, 1);
        _calendar.add(Calendar.MONTH, monthOffset);
        _calendar.set(Calendar.DAY_OF_MONTH, day);
        invokeDateChangedListener();
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        _onDateChangedListener = listener;
    }

    private void invokeDateChangedListener() {
        if (_onDateChangedListener != null) {
            _onDateChangedListener.onDateChanged(this);
        }
    }
}
