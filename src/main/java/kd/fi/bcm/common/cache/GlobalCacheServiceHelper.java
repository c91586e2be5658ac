/*
 * Keeps one static CommonCache for the process. Its map is concurrent, so invalidations from
 * several threads need no locking, and removing an absent key does nothing.
 */
package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process caches shared by the plug-ins.
 */
public class GlobalCacheServiceHelper {
	private static final CommonCache COMMON = new CommonCache();

	public static CommonCache getCommonCache() {
		return COMMON;
	}

	public static class CommonCache {
		private final Map<String, Object> values = new ConcurrentHashMap<>();

		public void invalidateByKey(String key) {
			values.remove(key);
		}
	}
}
