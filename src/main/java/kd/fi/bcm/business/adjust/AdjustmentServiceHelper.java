package kd.fi.bcm.business.adjust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Adjustment rules of a model.
 */
public class AdjustmentServiceHelper {

    /** Every adjustment rule entry of the model takes the member in the new dimension's field. */
    public static void updateAdjust2AddDim(long modelId, long dimId, String fieldmapped, long memberId, String memberEntity) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_adjustrule", "id,entryentity", new QFilter("model", "=", modelId).toArray());
        for (DynamicObject rule : rules) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                entry.set(fieldmapped + "classtype", memberEntity);
                entry.set(fieldmapped + "dyn", memberId);
            }
        }
        SaveServiceHelper.save(rules);
    }
}
