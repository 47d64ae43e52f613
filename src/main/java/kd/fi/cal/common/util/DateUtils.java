package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * The same day at 00:00:00.000; null stays null.
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * True when the book date does not fall on a day before the begin date.
     */
    public static boolean compareDate(Date bookDate, Date beginDate) {
        return !getDayStartTime(bookDate).before(getDayStartTime(beginDate));
    }
}
