// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject row;

    Row(DynamicObject row) {
        this.row = row;
    }

    public Long getLong(String field) {
        return row.getLong(field);
    }
}
