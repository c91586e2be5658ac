/*
 * Forwards dimension and member changes of a model to OlapServer, one call each.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.common.enums.StorageTypeEnum;
import standin.OlapServer;

/**
 * Structure changes sent to the OLAP server.
 */
public class OlapServiceHelper {

    public static void createDimensionSchemes(String model, String dim, String shortNumber) {
        OlapServer.createDimension(model, dim, shortNumber);
    }

    /** Creates a root member. */
    public static void createMember(String model, String dim, String member) {
        // A root member gets a null parent and the unshared storage type.
        OlapServer.createMember(model, dim, member, null, StorageTypeEnum.UNSHARE.index);
    }

    /**
     * Storage type is an int index here but a String in alterMemberStorageType, so callers must
     * pass the matching form.
     */
    public static void createMember(String model, String dim, String member, int storageType, String parent) {
        OlapServer.createMember(model, dim, member, parent, storageType);
    }

    public static void alterMemberStorageType(String model, String dim, String member, String storageType) {
        OlapServer.alterStorageType(model, dim, member, storageType);
    }
}
