// Stand-in for the host platform's OLAP server: per model number, its dimensions, members and lock dimensions.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a nested map per model: dimensions hold shortNumber, dynamic and members, each member
 * keeps parent and storageType as text; lockDimensions sits on the model. Missing levels are
 * created on demand, except alterStorageType, which throws for unknown members.
 */
public final class OlapServer {
    private static Map<String, Map<String, Object>> models = new LinkedHashMap<>();

    private OlapServer() {
    }

    public static synchronized void clear() {
        models = new LinkedHashMap<>();
    }

    public static synchronized Map<String, Map<String, Object>> state() {
        return models;
    }

    public static synchronized void createDimension(String model, String dim, String shortNumber) {
        dimension(model, dim).put("shortNumber", shortNumber);
    }

    public static synchronized void createMember(String model, String dim, String member, String parent, int storageType) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("parent", parent);
        m.put("storageType", String.valueOf(storageType));
        members(model, dim).put(member, m);
    }

    public static synchronized void alterStorageType(String model, String dim, String member, String storageType) {
        Map<String, Object> m = members(model, dim).get(member);
        if (m == null) {
            throw new IllegalStateException("no OLAP member " + member + " in " + model + "." + dim);
        }
        m.put("storageType", storageType);
    }

    public static synchronized void setDynamic(String model, String dim, boolean dynamic) {
        dimension(model, dim).put("dynamic", dynamic);
    }

    public static synchronized void setLockDimensions(String model, List<String> dims) {
        model(model).put("lockDimensions", new ArrayList<>(dims));
    }

    private static Map<String, Object> model(String model) {
        return models.computeIfAbsent(model, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dimension(String model, String dim) {
        Map<String, Object> dims = (Map<String, Object>) model(model).computeIfAbsent("dimensions", k -> new LinkedHashMap<>());
        return (Map<String, Object>) dims.computeIfAbsent(dim, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> members(String model, String dim) {
        return (Map<String, Map<String, Object>>) dimension(model, dim).computeIfAbsent("members", k -> new LinkedHashMap<>());
    }
}
