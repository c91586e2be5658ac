// Stand-in for the host platform: resource texts; the given text is the text of the current language.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String app) {
        LocaleString ls = new LocaleString();
        ls.setLocaleValue(text);
        return ls;
    }
}
