// Stand-in for the host platform: a text per language; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    public static final String CURRENT = "zh_CN";

    public String getLocaleValue() {
        return get(CURRENT);
    }

    public void setLocaleValue(String text) {
        put(CURRENT, text);
    }

    @Override
    public String toString() {
        return getLocaleValue() == null ? "" : getLocaleValue();
    }
}
