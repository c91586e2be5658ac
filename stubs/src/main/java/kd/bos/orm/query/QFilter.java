// Stand-in for the host platform: a query condition, evaluated in memory against the store's rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter first = null;
        int i = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            String[] words = part.trim().split("\\s+");
            QFilter f = new QFilter(words[0], words[1], params[i++]);
            first = first == null ? f : first.and(f);
        }
        return first;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean test(DynamicObject row) {
        if (!values(row, property).stream().anyMatch(this::matches)) {
            return false;
        }
        return ands.stream().allMatch(f -> f.test(row));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    /** The values at a path; a path through an entry gives one value per entry row. */
    private static List<Object> values(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && row.getDataEntityType().entries.containsKey(path.substring(0, dot))) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject entry : (DynamicObjectCollection) row.get(path.substring(0, dot))) {
                all.addAll(values(entry, path.substring(dot + 1)));
            }
            return all;
        }
        Object v = row.getDataEntityType().refs.containsKey(path) ? row.getLong(path) : row.get(path);
        return Collections.singletonList(v);
    }

    private boolean matches(Object actual) {
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(o -> Integer.valueOf(0).equals(compare(actual, o)));
        }
        Integer c = compare(actual, value);
        switch (cp) {
            case "=":
                return c != null && c == 0;
            case "!=":
                return c == null || c != 0;
            case ">":
                return c != null && c != Integer.MIN_VALUE && c > 0;
            // Only in, =, != and > are evaluated here, and any other operator, such as < or like,
            // throws, while the platform's QFilter also accepts those.
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    /** 0 when equal, the order otherwise; MIN_VALUE for values of no common order; null when one side is null. */
    private static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        BigDecimal x = DynamicObject.toNumber(a);
        BigDecimal y = DynamicObject.toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        int c = a.toString().compareTo(b.toString());
        return x == null && y == null || c == 0 ? c : Integer.MIN_VALUE;
    }

    private static Object plain(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
