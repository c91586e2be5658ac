// Stand-in for the host platform: a typed bag of values; references are read back as rows of the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.put("id", 0L);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String key) {
        return type.isDeclared(key) || values.get(key) != null;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && type.refs.containsKey(key.substring(0, key.length() - 3))) {
            key = key.substring(0, key.length() - 3);
        }
        if ("id".equals(key) || (type.refs.containsKey(key) && !(value instanceof DynamicObject))) {
            value = toId(value);
        } else if (type.locales.contains(key) && value != null && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
            } else {
                text.setLocaleValue(String.valueOf(value));
            }
            value = text;
        }
        values.put(key, value);
    }

    public Object get(String path) {
        return get(path, true);
    }

    /** Reads a path; the last reference of the path gives its row when resolve is set, else its id. */
    private Object get(String path, boolean resolve) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (dot < 0) {
            if (type.refs.containsKey(head)) {
                return resolve ? getDynamicObject(head) : values.get(head) instanceof DynamicObject
                        ? ((DynamicObject) values.get(head)).getPkValue() : values.get(head);
            }
            if (type.entries.containsKey(head) && values.get(head) == null) {
                values.put(head, new DynamicObjectCollection(type.entries.get(head)));
            }
            return values.get(head);
        }
        String rest = path.substring(dot + 1);
        if ("id".equals(rest) && type.refs.containsKey(head)) {
            return get(head, false);
        }
        Object v = get(head, true);
        return v instanceof DynamicObject ? ((DynamicObject) v).get(rest, resolve) : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        String entity = type.refs.get(key);
        DynamicObject row = entity == null ? null : Store.load(EntityMetadataCache.getDataEntityType(entity), v);
        if (row != null) {
            values.put(key, row);
        }
        return row;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public String getString(String key) {
        Object v = get(key, false);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = toNumber(get(key, false));
        return v == null ? 0L : ((BigDecimal) v).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key, false);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal n = toNumber(v);
        return n != null ? n.signum() != 0 : v != null && "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String key) {
        Object v = get(key, false);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("not a date: " + text, ex);
        }
    }

    /** A copy with entry rows copied and references kept as ids. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                ((DynamicObjectCollection) v).forEach(r -> rows.add(r.copy()));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((LocaleString) v);
                v = text;
            }
            c.values.put(k, v);
        });
        return c;
    }

    /** Numbers, numeric text, flags, rows (their id) as a number; null otherwise. */
    public static BigDecimal toNumber(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    private static Object toId(Object v) {
        BigDecimal n = toNumber(v);
        return n == null ? v : (Object) n.longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public static class DataEntityState {
        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
