/*
 * Treats a null collection the same as an empty one.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public class CollectionUtil {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
