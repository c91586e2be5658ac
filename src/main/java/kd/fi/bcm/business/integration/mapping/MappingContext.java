/*
 * Wraps a regular report scheme's source system (issrc) and target system (istarg) as two sides
 * tagged "src" and "targ". preOutEntityData copies a side's dimension entries into
 * bcm_isbaseentlist rows keyed by scheme, system and side. MappingService later reads those rows
 * by scheme and splits them by the same tags, so both sides must be written before it builds the
 * dimension maps.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The source and target systems of a regular report scheme.
 */
public class MappingContext {

    private final SystemSide source;
    private final SystemSide target;

    public MappingContext(DynamicObject scheme) {
        // These side tags must match the strings MappingService filters on.
        source = new SystemSide(scheme.getDynamicObject("issrc"), "src");
        target = new SystemSide(scheme.getDynamicObject("istarg"), "targ");
    }

    public SystemSide getSource() {
        return source;
    }

    public SystemSide getTarget() {
        return target;
    }

    public static class SystemSide {
        private final DynamicObject system;
        private final String side;

        SystemSide(DynamicObject system, String side) {
            this.system = system;
            this.side = side;
        }

        /** Writes this side's dimension list into bcm_isbaseentlist for the scheme. */
        public void preOutEntityData(DynamicObject scheme) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject dim : system.getDynamicObjectCollection("dimentry")) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
                row.set("scheme", scheme.getPkValue());
                row.set("system", system.getPkValue());
                row.set("side", side);
                row.set("number", dim.getString("number"));
                row.set("name", dim.getString("name"));
                row.set("membermodel", dim.getString("membermodel"));
                rows.add(row);
            }
            // One save for all rows; a system with no dimension entries saves an empty array, and
            // rows are only added here, never cleared.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
