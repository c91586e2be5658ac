/*
 * Turns a scheme's bcm_isbaseentlist rows into bcm_isdimmap rows. The source numbers are gathered
 * into a set first. Then each target dimension yields one map with a single target entry, linked
 * to the source dimension of the same number when matchSource is on.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds a scheme's dimension maps from the dimension lists of its source and target systems.
 */
public class MappingService {

    private final DynamicObject scheme;
    /**
     * When false, no map gets srcdimnumber, even where the numbers match.
     */
    private final boolean matchSource;

    public MappingService(DynamicObject scheme, boolean matchSource) {
        this.scheme = scheme;
        this.matchSource = matchSource;
    }

    /** One bcm_isdimmap row per target dimension, mapped from the source dimension of the same number when asked. */
    public void insertDimPreData() {
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_isbaseentlist", "side,number,name,membermodel",
                new QFilter("scheme", "=", scheme.getPkValue()).toArray());
        // Collected first so each target's lookup is a set check; numbers compare exactly and
        // case-sensitively.
        Set<String> srcNumbers = dims.stream().filter(d -> "src".equals(d.getString("side")))
                .map(d -> d.getString("number")).collect(Collectors.toSet());
        List<DynamicObject> maps = new ArrayList<>();
        for (DynamicObject dim : dims) {
            // Source rows and rows with any other side value are skipped.
            if (!"targ".equals(dim.getString("side"))) {
                continue;
            }
            String number = dim.getString("number");
            DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            map.set("scheme", scheme.getPkValue());
            map.set("number", number);
            map.set("name", dim.getString("name"));
            // Example: source {A, B}, target {B, C}, matchSource true → map B gets srcdimnumber B,
            // and map C gets none.
            if (matchSource && srcNumbers.contains(number)) {
                map.set("srcdimnumber", number);
            }
            DynamicObject targ = map.getDynamicObjectCollection("isdimmaptargentry").addNew();
            targ.set("tagdimnumber", number);
            targ.set("tagdimtype", dim.getString("membermodel"));
            maps.add(map);
        }
        // All maps are saved in one call; earlier maps of the scheme are not removed.
        SaveServiceHelper.save(maps.toArray(new DynamicObject[0]));
    }
}
