/*
 * Creates bcm_cslrootmember rows that tie members as roots to a view scheme.
 */
package kd.fi.bcm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Dimension view helpers.
 */
public class DimensionUtils {
	/** Saves each member as a root member of view scheme cslId. */
	public static void saveCslRootMember(List<DynamicObject> members, long modelId, long dimId, long cslId, int type, String isenable) {
		// One row per member, in list order, all sharing model, dimension, scheme, type and
		// isenable; an empty list saves an empty array.
		DynamicObject[] rows = new DynamicObject[members.size()];
		for (int i = 0; i < rows.length; i++) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_cslrootmember");
			row.set("model", modelId);
			row.set("dimension", dimId);
			row.set("cslscheme", cslId);
			// Only each member's id is read.
			row.set("member", members.get(i).getLong("id"));
			row.set("type", type);
			row.set("isenable", isenable);
			rows[i] = row;
		}
		SaveServiceHelper.save(rows);
	}
}
