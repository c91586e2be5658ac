package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model parameters stored in bcm_configuration.
 */
public class ConfigServiceHelper {

    /** True when the parameter is stored with the value "1" or "true". */
    public static boolean getBoolParam(long modelId, String code) {
        DynamicObject param = QueryServiceHelper.queryOne("bcm_configuration", "value",
                new QFilter("model", "=", modelId).and("code", "=", code).toArray());
        return param != null && ("1".equals(param.getString("value")) || "true".equalsIgnoreCase(param.getString("value")));
    }
}
