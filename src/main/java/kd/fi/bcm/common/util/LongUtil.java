package kd.fi.bcm.common.util;

/**
 * Number or numeric text to long; null gives 0.
 */
public class LongUtil {
	public static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}
}
