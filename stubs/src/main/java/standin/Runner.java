// Stand-in for the host platform's part at the start: runs one operation with its registered plug-ins on given data.
package standin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * run clears Store and OlapServer, loads the input's olap state, user, org, grants and db rows,
 * then builds the operation's data: each item is a row map or bare id, filled over its stored row
 * if one exists. Options reach executeOperate as strings. The result holds success, messages,
 * every table dumped to JSON-ready values (dates at local midnight as yyyy-MM-dd, single-locale
 * text as a plain string) and the live OLAP map. fill turns lists under entry keys into entry rows
 * and maps under reference keys into their id.
 */
public final class Runner {
    private static final ObjectMapper MAPPER = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> input = MAPPER.readValue(new File(args[0]), Map.class);
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(run(input)));
    }

    /** Input as JSON text; single quotes may stand for double quotes. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(String json) throws IOException {
        return run(MAPPER.readValue(json, Map.class));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(Map<String, Object> input) {
        Store.clear();
        OlapServer.clear();
        OlapServer.state().putAll((Map<String, Map<String, Object>>) input.getOrDefault("olap", Collections.emptyMap()));
        RequestContext.get().setCurrUserId(DynamicObject.toNumber(input.getOrDefault("user", 0)).longValue());
        RequestContext.get().setOrgId(DynamicObject.toNumber(input.getOrDefault("org", 0)).longValue());
        PermissionService.setGrants((List<Map<String, Object>>) input.get("grants"));
        ((Map<String, List<Map<String, Object>>>) input.getOrDefault("db", Collections.emptyMap())).forEach((entity, rows) -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            rows.forEach(row -> Store.save(fill(new DynamicObject(type), row)));
        });
        String entity = (String) input.get("entity");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> data = new ArrayList<>();
        for (Object item : (List<Object>) input.getOrDefault("data", Collections.emptyList())) {
            Map<String, Object> row = item instanceof Map ? (Map<String, Object>) item : Collections.singletonMap("id", item);
            DynamicObject stored = Store.load(type, row.getOrDefault("id", 0));
            data.add(fill(stored == null ? new DynamicObject(type) : stored, row));
        }
        OperateOption option = OperateOption.create();
        ((Map<String, Object>) input.getOrDefault("option", Collections.emptyMap()))
                .forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        OperationResult result = OperationServiceHelper.executeOperate((String) input.get("operation"), entity,
                data.toArray(new DynamicObject[0]), option);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("messages", result.getMessages());
        Map<String, Object> db = new LinkedHashMap<>();
        Store.tables().forEach((name, rows) -> {
            List<Object> list = new ArrayList<>();
            rows.values().forEach(r -> list.add(dump(r)));
            db.put(name, list);
        });
        out.put("db", db);
        out.put("olap", OlapServer.state());
        return out;
    }

    /** Sets the fields of a JSON row on a data entity, entries as rows of their own type. */
    @SuppressWarnings("unchecked")
    private static DynamicObject fill(DynamicObject obj, Map<String, Object> row) {
        row.forEach((key, value) -> {
            DynamicObjectType entry = obj.getDataEntityType().entries.get(key);
            if (entry != null && value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(entry);
                ((List<Map<String, Object>>) value).forEach(r -> rows.add(fill(new DynamicObject(entry), r)));
                value = rows;
            } else if (value instanceof Map && obj.getDataEntityType().refs.containsKey(key)) {
                value = ((Map<String, Object>) value).get("id");
            }
            obj.set(key, value);
        });
        return obj;
    }

    private static Object dump(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> row = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> row.put(k, dump(v)));
            return row;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(r -> rows.add(dump(r)));
            return rows;
        }
        if (value instanceof LocaleString) {
            LocaleString text = (LocaleString) value;
            return text.size() == 1 && text.getLocaleValue() != null ? text.getLocaleValue() : new LinkedHashMap<>(text);
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof Character ? value.toString() : value;
    }
}
