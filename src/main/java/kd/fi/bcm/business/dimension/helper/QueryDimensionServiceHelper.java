package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Dimension look-ups.
 */
public class QueryDimensionServiceHelper {

    /** The id of the model's dimension with this number, 0 when none. */
    public static long getDimIdByNumber(String number, String modelId) {
        QFilter qf = new QFilter("model", "=", LongUtil.toLong(modelId)).and("number", "=", number);
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", qf.toArray());
        return dim == null ? 0L : dim.getLong("id");
    }
}
