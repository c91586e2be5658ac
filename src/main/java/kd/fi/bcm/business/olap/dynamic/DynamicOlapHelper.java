package kd.fi.bcm.business.olap.dynamic;

import standin.OlapServer;

/**
 * Marks a dimension as computed dynamically on the OLAP server, or not.
 */
public class DynamicOlapHelper {

    public static void setDynamicDim(long modelId, String modelNumber, String dimNumber) {
        OlapServer.setDynamic(modelNumber, dimNumber, true);
    }

    public static void unSetDynamicDim(long modelId, String modelNumber, String dimNumber) {
        OlapServer.setDynamic(modelNumber, dimNumber, false);
    }
}
