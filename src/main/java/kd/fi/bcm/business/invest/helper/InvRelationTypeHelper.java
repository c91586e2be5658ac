/*
 * Adds a model's missing investment relation types from a number-to-name map, reading the existing
 * numbers once and saving all new types in one batch.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Investment relation types of a model.
 */
public class InvRelationTypeHelper {

    /** Creates a relation type in the model for each number that has none. */
    public static void addRelationType(long modelId, Map<String, Object> number2Name) {
        // Read once before the loop; matching is exact, so a number differing only in case counts
        // as new.
        Set<String> existing = QueryServiceHelper.query("bcm_invrelationtype", "number", new QFilter("model", "=", modelId).toArray())
                .stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        List<DynamicObject> types = new ArrayList<>();
        number2Name.forEach((number, name) -> {
            // Example: existing {A}, map {A: x, B: y} → only B is created, named y, and A's stored
            // name stays as it was.
            if (!existing.contains(number)) {
                DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationtype");
                type.set("model", modelId);
                type.set("number", number);
                type.set("name", name);
                types.add(type);
            }
        });
        // A map that is empty or holds only existing numbers saves an empty array.
        SaveServiceHelper.save(types.toArray(new DynamicObject[0]));
    }
}
