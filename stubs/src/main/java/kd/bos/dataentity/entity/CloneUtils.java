// Stand-in for the host platform: deep copy of a data entity.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(DynamicObjectType type, Object dataEntity) {
        return ((DynamicObject) dataEntity).copy();
    }
}
