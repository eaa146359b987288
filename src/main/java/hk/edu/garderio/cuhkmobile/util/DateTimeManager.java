package hk.edu.garderio.cuhkmobile.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implement date time management
 */
public class DateTimeManager {
    
    /**
     * 86,400,000 ms.
     */
    public static final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
    
    public static String ConvertDateToString(Calendar date) {
        return ConvertDateToString(date, "dd-MM-yyyy");
    }
    
    /**
     * Convert Date Calendar to String in database date format (yyyy-MM-dd)
     * @param date in Calendar format
     * @return date string
     */
    public static String ConvertDateToStringInDBFormat(Calendar date) {
        return ConvertDateToString(date, "yyyy-MM-dd");
    }
    
    public static String GetAccessibilityStringForDate(Calendar date, Common.ApplicationLanguage lang) {
        return ConvertDateToString(date, lang == Common.ApplicationLanguage.EN ? "dd MMM yyyy" : "yyyy年M月d日");
    }
    
    public static String ConvertDateToString(Calendar date, String formatString) {
        // Locale.ENGLISH keeps month names and digits fixed regardless of the device locale.
        SimpleDateFormat df = new SimpleDateFormat(formatString, Locale.ENGLISH);
            
        return df.format(date.getTime());
    }
    
    public static Calendar ConvertStringToCalendar(String dateString) {
        return ConvertStringToCalendar(dateString, "dd/MM/yyyy");
    }
    
    /**
     * Convert String to Calendar
     * @param dateString
     * @return Date Calendar
     */
    public static Calendar ConvertStringToCalendarWithDBFormat(String dateString) {
        return ConvertStringToCalendar(dateString, "yyyy-MM-dd");
    }
    
    /**
     * Returns null when the string does not match the format. The result is in the default time
     * zone.
     */
    public static Calendar ConvertStringToCalendar(String dateString, String formatString) {
        Calendar cal = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat(formatString, Locale.ENGLISH);
        Date date = null;
        
        try {
            date = df.parse(dateString);
            cal.setTime(date);
        } catch (ParseException ex) {
            return null;
        }
        
        return cal;
    }
    
    /**
     * Check whether the first date is before or on the second date
     * @param date1
     * @param date2
     * @return true: if date1 is before or on date2
     */
    public static boolean isDateBefore(Calendar date1, Calendar date2) {
        // Compares year, month and day only; time of day is ignored and the same day counts as
        // before.
        if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
            return (date1.get(Calendar.YEAR) < date2.get(Calendar.YEAR));
        } else if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
            return (date1.get(Calendar.MONTH) < date2.get(Calendar.MONTH));
        } else {
            return (date1.get(Calendar.DAY_OF_MONTH) <= date2.get(Calendar.DAY_OF_MONTH));
        }
    }
    
    /**
     * Check whether the first date is after or on the second date
     * @param date1
     * @param date2
     * @return true: if date1 is after or on date2
     */
    public static boolean isDateAfter(Calendar date1, Calendar date2) {
        // Same field-by-field comparison; the same day counts as after.
        if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
            return (date1.get(Calendar.YEAR) > date2.get(Calendar.YEAR));
        } else if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
            return (date1.get(Calendar.MONTH) > date2.get(Calendar.MONTH));
        } else {
            return (date1.get(Calendar.DAY_OF_MONTH) >= date2.get(Calendar.DAY_OF_MONTH));
        }
    }
    
    /**
     * Inclusive at both ends.
     */
    public static boolean isDateWithPeroid(Calendar date, Calendar startDate, Calendar endDate) {
        return isDateAfter(date, startDate) && isDateBefore(date, endDate);
    }
    
    /**
     * Calculate the number of days between date1 and date2
     * @param date1 first date (Calendar type)
     * @param date2 second date (Calendar type)
     * @return the number of days between date1 and date2
     */
    public static int CalculateDaysBetween(Calendar date1, Calendar date2) {
        // ceil is applied to the signed difference, so partial days round differently by argument
        // order. Example: 1.5 days with date1 later gives ceil(1.5) = 2; with date1 earlier,
        // ceil(-1.5) = -1, giving 1.
        return (int)Math.abs(
                Math.ceil(
                    (double)(date1.getTimeInMillis() - date2.getTimeInMillis())
                    / MILLSECS_PER_DAY));
    }
}
