package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * Assertions that throw the caller's exception.
 */
public class KDAssert {
	public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
		if (condition) {
			throw exception.get();
		}
	}
}
