/*
 * Reads the begindate of the bcm_model row with this id, querying on each call and returning it as
 * a Date.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model dates for versioned members.
 */
public class EntityVersioningUtil {

    public static Date getModelBeginDate(long modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "begindate", new QFilter("id", "=", modelId).toArray()).getDate("begindate");
    }
}
