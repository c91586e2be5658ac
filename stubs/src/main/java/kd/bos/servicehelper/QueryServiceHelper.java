// Stand-in for the host platform: queries on the in-memory store; rows come back as full copies.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(null, entity, fields, filters, null);
    }

    /**
     * The algo key and the fields text are ignored here, so stored rows come back whole, while the
     * platform's query returns plain rows holding only the listed fields.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(BusinessDataServiceHelper.sort(Store.find(entity, filters), orderBy));
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity), pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(query(algoKey, entity, fields, filters, orderBy));
    }
}
