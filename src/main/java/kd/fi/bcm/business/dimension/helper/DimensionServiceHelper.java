/*
 * Fills the audit fields of new dimension rows, then spreads a new dimension into the model's
 * data. Each report template gets a viewpoint entry, and each check or investment-elimination
 * formula gets an entry row naming the dimension's member. It also reads the model's user-defined
 * dimensions, those mapped to fields dim1 to dim6, through one shared query ordered by field.
 * Every method filters by model id, and each writing method saves its rows in one batch at the
 * end.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Dimension set-up: new dimension objects, the None member of a new dimension in templates and formulas,
 * and the user-defined dimensions of a model.
 */
public class DimensionServiceHelper {

    /**
     * Only dimensions mapped to these six fields count as user-defined; the list feeds the "in"
     * filter of userDefinedDims.
     */
    private static final List<String> USER_DEFINED_FIELDS = Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    /**
     * A single now is taken, so createtime and modifytime are equal on a new row; the id comes
     * from GlobalIdUtil and the user from the request context.
     */
    public static void initDimensionDyObject(DynamicObject obj) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        obj.set("id", GlobalIdUtil.genGlobalLongId());
        obj.set("creator", userId);
        obj.set("createtime", now);
        obj.set("modifier", userId);
        obj.set("modifytime", now);
    }

    /**
     * Runs the plain initializer first, so the org is the only field added beyond it.
     */
    public static void initDimensionDyObjectWithOrg(DynamicObject obj) {
        initDimensionDyObject(obj);
        obj.set("org", RequestContext.get().getOrgId());
    }

    /** Every report template of the model takes the member for the new dimension; a template that has the dimension keeps its member unless replace. */
    public static void afterCreateDim(long modelId, long dimId, long memberId, boolean replace) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "id,viewpointentry", modelFilter(modelId));
        for (DynamicObject template : templates) {
            DynamicObjectCollection viewpoints = template.getDynamicObjectCollection("viewpointentry");
            // Matches on the referenced dimension's id; when a template holds several entries for
            // the dimension, only the first is used.
            DynamicObject viewpoint = viewpoints.stream().filter(v -> v.getLong("dimension.id") == dimId).findFirst().orElse(null);
            // Example: a template with no entry gets a new one with memberId; a template with an
            // entry and replace false is skipped unchanged; with replace true, that entry's member
            // becomes memberId.
            if (viewpoint == null) {
                viewpoint = viewpoints.addNew();
                viewpoint.set("dimension", dimId);
            } else if (!replace) {
                continue;
            }
            viewpoint.set("member", memberId);
        }
        // All loaded templates are saved, the skipped ones included.
        SaveServiceHelper.save(templates);
    }

    public static void addChkFormula(long modelId, String shortNumber, String noneNumber) {
        addFormulaDefault("bcm_checkformula", modelId, shortNumber, noneNumber);
    }

    public static void addInvFormula(long modelId, String shortNumber, String noneNumber) {
        addFormulaDefault("bcm_invelimformula", modelId, shortNumber, noneNumber);
    }

    /** Each formula of the model gets one entry row with the dimension's default member. */
    private static void addFormulaDefault(String entity, long modelId, String shortNumber, String noneNumber) {
        DynamicObject[] formulas = BusinessDataServiceHelper.load(entity, "id,entryentity", modelFilter(modelId));
        for (DynamicObject formula : formulas) {
            // Nothing checks for an existing row of the same dimension, so each call appends one
            // more row to every formula of the model.
            DynamicObject row = formula.getDynamicObjectCollection("entryentity").addNew();
            row.set("dimension", shortNumber);
            row.set("member", noneNumber);
        }
        SaveServiceHelper.save(formulas);
    }

    /** User-defined dimension number -> its field (dim1..dim6), in field order. */
    public static Map<String, String> getDimensionNumMapped(long modelId) {
        Map<String, String> mapped = new LinkedHashMap<>();
        // Rows arrive sorted by fieldmapped, so the map follows dim1..dim6; a repeated number
        // keeps its first position but takes the later field.
        userDefinedDims(modelId).forEach(d -> mapped.put(d.getString("number"), d.getString("fieldmapped")));
        return mapped;
    }

    public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
        return userDefinedDims(modelId).stream().map(d -> d.getString("number")).collect(Collectors.toList());
    }

    public static boolean existsMyCompanyDim(long modelId) {
        // The number must equal "MyCompany" as the query compares it.
        return QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", modelId).and("number", "=", "MyCompany").toArray());
    }

    private static DynamicObjectCollection userDefinedDims(long modelId) {
        QFilter qf = new QFilter("model", "=", modelId).and("fieldmapped", "in", USER_DEFINED_FIELDS);
        // The first argument names the query; sorting by fieldmapped is what gives both public
        // readers their order.
        return QueryServiceHelper.query("DimensionServiceHelper", "bcm_dimension", "number,fieldmapped", qf.toArray(), "fieldmapped");
    }

    private static QFilter[] modelFilter(long modelId) {
        return new QFilter("model", "=", modelId).toArray();
    }
}
