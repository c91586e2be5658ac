// Stand-in for the host platform: entity metadata, read once from the project's metadata.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static Map<String, DynamicObjectType> types;

    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        if (types == null) {
            types = new HashMap<>();
            // Types come from a metadata.json resource on the classpath and are read once, then
            // kept in the static map. The platform's own cache reads entity metadata from its
            // metadata store.
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
                Iterator<Map.Entry<String, JsonNode>> it = new ObjectMapper().readTree(in).fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    types.put(e.getKey(), build(e.getKey(), e.getValue()));
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        DynamicObjectType type = types.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObjectType build(String name, JsonNode node) {
        DynamicObjectType type = new DynamicObjectType(name);
        node.path("refs").fields().forEachRemaining(e -> type.refs.put(e.getKey(), e.getValue().asText()));
        node.path("entries").fields().forEachRemaining(e -> type.entries.put(e.getKey(), build(e.getKey(), e.getValue())));
        node.path("locale").forEach(n -> type.locales.add(n.asText()));
        node.path("operations").fields().forEachRemaining(
                e -> type.operations.put(e.getKey(), new ObjectMapper().convertValue(e.getValue(), List.class)));
        return type;
    }
}
