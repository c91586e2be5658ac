// Stand-in for the host platform: text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean startsWithAny(String s, String... prefixes) {
        for (String p : prefixes) {
            if (s != null && s.startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
