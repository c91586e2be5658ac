package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic for member records.
 */
public class DateUtils {
	public static Date getNextDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** True when both dates fall in the same or adjacent calendar months. */
	public static boolean isNearMonth(Date a, Date b) {
		return Math.abs(monthIndex(a) - monthIndex(b)) <= 1;
	}

	private static int monthIndex(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
	}
}
