// Stand-in for the host platform: the type of a data entity or entry row, read from the metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    public final Map<String, String> refs = new HashMap<>();
    public final Map<String, DynamicObjectType> entries = new HashMap<>();
    public final Set<String> locales = new HashSet<>();
    public final Map<String, List<String>> operations = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDeclared(String field) {
        return refs.containsKey(field) || entries.containsKey(field) || locales.contains(field) || "id".equals(field);
    }
}
