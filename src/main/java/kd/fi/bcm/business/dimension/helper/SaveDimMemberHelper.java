/*
 * Writes one bcm_memberlog row per call, copying a saved member's model, dimension, number and
 * name, its addtext as the action, and the current user and time.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Logs member saves into bcm_memberlog.
 */
public class SaveDimMemberHelper {

    public static void saveLog(DynamicObject member) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_memberlog");
        // The reference ids are read through model.id and dimension.id, so the member must carry
        // both references; the row is saved at once, not batched.
        log.set("model", member.getLong("model.id"));
        log.set("dimension", member.getLong("dimension.id"));
        log.set("number", member.getString("number"));
        log.set("name", member.getString("name"));
        log.set("action", member.getString("addtext"));
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("time", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
