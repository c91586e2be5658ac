/*
 * Checks whether a model has the AuditTrail or ChangeType dimension by exact number, querying
 * bcm_dimension on every call.
 */
package kd.fi.bcm.common.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which preset dimensions a model has.
 */
public class MemberReader {
	public static boolean isExistAuditTrailDimension(long modelId) {
		return existsDimension(modelId, "AuditTrail");
	}

	public static boolean isExistChangeTypeDimension(long modelId) {
		return existsDimension(modelId, "ChangeType");
	}

	private static boolean existsDimension(long modelId, String number) {
		return QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", modelId).and("number", "=", number).toArray());
	}
}
