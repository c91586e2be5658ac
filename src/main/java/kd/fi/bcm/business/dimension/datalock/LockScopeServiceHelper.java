package kd.fi.bcm.business.dimension.datalock;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.OlapServer;

/**
 * Lock scope of a model on the OLAP server.
 */
public class LockScopeServiceHelper {

    /** Sends the model's dimensions that have isstage on as its lock dimensions. */
    public static void updateLockScopeToOlap(long modelId) {
        List<String> dims = QueryServiceHelper.query("bcm_dimension", "number,isstage", new QFilter("model", "=", modelId).toArray())
                .stream().filter(d -> d.getBoolean("isstage")).map(d -> d.getString("number")).collect(Collectors.toList());
        String modelNumber = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray()).getString("number");
        OlapServer.setLockDimensions(modelNumber, dims);
    }
}
