package kd.fi.bcm.common.util;

import standin.Store;

/**
 * New ids from the host's id generator.
 */
public class GlobalIdUtil {
	public static long genGlobalLongId() {
		return Store.nextId();
	}
}
