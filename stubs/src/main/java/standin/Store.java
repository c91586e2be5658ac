// Stand-in for the host platform's database: rows per entity in memory, one id generator.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The counter moves past every id that save meets, entry rows included, so later generated ids
 * exceed all saved ones. load and find return copies of stored rows, marked as from the database.
 * Unknown entities read as empty tables. snapshot copies rows; restore installs its map as is.
 */
public final class Store {
    private static Map<String, Map<Long, DynamicObject>> rows = new LinkedHashMap<>();
    private static long nextId = 1;

    private Store() {
    }

    public static synchronized long nextId() {
        return nextId++;
    }

    public static synchronized void clear() {
        rows = new LinkedHashMap<>();
        nextId = 1;
    }

    /** Gives the row and its entry rows with id 0 a new id, then stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        rows.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(obj.getLong("id"), obj.copy());
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId());
        }
        nextId = Math.max(nextId, obj.getLong("id") + 1);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    public static synchronized DynamicObject load(DynamicObjectType type, Object pk) {
        DynamicObject row = table(type.getName()).get(toLong(pk));
        return row == null ? null : loaded(row);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(table(entity).values())) {
            if (QFilter.testAll(filters, row)) {
                found.add(loaded(row));
            }
        }
        return found;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        int n = 0;
        for (Object pk : pks) {
            n += table(entity).remove(toLong(pk)) == null ? 0 : 1;
        }
        return n;
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> tables() {
        return rows;
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        rows.forEach((entity, table) -> {
            Map<Long, DynamicObject> t = new LinkedHashMap<>();
            table.forEach((id, row) -> t.put(id, row.copy()));
            copy.put(entity, t);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        rows = snapshot;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        Map<Long, DynamicObject> t = rows.get(entity);
        return t == null ? new LinkedHashMap<>() : t;
    }

    private static DynamicObject loaded(DynamicObject row) {
        DynamicObject copy = row.copy();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static long toLong(Object pk) {
        return pk == null ? 0L : Long.parseLong(pk.toString().trim());
    }
}
