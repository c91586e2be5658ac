/*
 * Stamps the current time into a named field of one dimension row.
 */
package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Change times of dimensions.
 */
public class DimMemberSortUtil {

    /** Sets the dimension's field to now. */
    public static void upadteDimChangeTime(long modelId, long memberId, long dimId, String field) {
        // Loads the full row by dimId and writes it back with update; only dimId and field decide
        // what changes.
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
        dim.set(field, TimeServiceHelper.now());
        SaveServiceHelper.update(dim);
    }
}
