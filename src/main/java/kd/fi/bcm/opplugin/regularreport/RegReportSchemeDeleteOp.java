/*
 * Deletes regular report schemes and then removes the rows that point at them in several related
 * entities. Before the operation, the related entity names are passed as the option
 * ignorerefentityids. After the transaction ends, the scheme ids are collected and used to delete
 * formula mapping entries and RPA scheme rules, and then every listed entity's rows. The two child
 * deletions must run before the loop, because they find their parent ids by querying
 * bcm_isformulascheme and bcm_isrpascheme, which the loop itself deletes.
 */
package kd.fi.bcm.opplugin.regularreport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 定期报表方案-删除op
 *
 */
public class RegReportSchemeDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * Entities whose rows are removed along with a deleted scheme; all of them except
     * bcm_issinglemap link to it through the scheme field.
     */
    private static final String[] ignorerefentityids = {"di_dimmappingf7", "bcm_iniruledata",
   "bcm_isdimmap","bcm_isbaseentlist","bcm_isrpascheme","bcm_isformulascheme","bcm_issheetmapping","bcm_iscellmappingdata","bcm_issinglemap"};
    /**
     * Entities listed here are filtered by schemeid instead of scheme.
     */
    private static final List<String> idcode = Collections.singletonList("bcm_issinglemap");
    private static final String SCHEME_ID = "schemeid";
    private static final String SCHEME = "scheme";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        this.getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityids));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        List<Long> schemeIds = new ArrayList<>(8);
        for (DynamicObject scheme : schemes) {
            schemeIds.add(scheme.getLong("id"));
        }
        //删除报表制作映射设置
        deleteMapping(schemeIds);
        //删除rpa文件模板
        deleteRpaFileModel(schemeIds);
        for (String ig : ignorerefentityids) {
            deleteIgnoreRefEntity(ig, schemeIds);
        }

    }

    /**
     * 删除关联实体
     */
    private void deleteIgnoreRefEntity(String entityName, List<Long> schemeIds) {
        // For example, bcm_issinglemap rows are deleted where schemeid is in the ids, while
        // bcm_isdimmap rows are matched on scheme.
        if (idcode.contains(entityName)) {
            DeleteServiceHelper.delete(entityName, new QFilter[] {
                    new QFilter(SCHEME_ID , "in", schemeIds) });
        } else {
            DeleteServiceHelper.delete(entityName, new QFilter[] {
                    new QFilter(SCHEME , "in", schemeIds) });
        }
    }
    /**
     * 删除报表制作映射设置
     */
    private void deleteMapping(List<Long> schemeIds){
        List<Long> ids=new ArrayList<>(16);
        QFilter qFilter = new QFilter(SCHEME, "in", schemeIds);
        // Collects the ids of the formula schemes tied to the deleted schemes; the mapping entries
        // are then deleted where their scheme field matches those formula scheme ids.
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.bcm.opplugin.regularreport.RegReportSchemeDeleteOp", "bcm_isformulascheme", "id", new QFilter[] { qFilter }, "")) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        DeleteServiceHelper.delete("bcm_isformulamappingent",new QFilter[]{new QFilter(SCHEME,"in",ids)});

    }
    /**
     * 删除rpa文件模板
     */
    private void deleteRpaFileModel(List<Long> schemeIds) {
        List<Long> ids=new ArrayList<>(16);
        QFilter qFilter = new QFilter(SCHEME, "in", schemeIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.bcm.opplugin.regularreport.RegReportSchemeDeleteOp", "bcm_isrpascheme", "id", new QFilter[] { qFilter }, "")) {
            if(ds == null){
                return;
            }
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        // RPA rules are linked through rpascheme to the RPA scheme ids found above, not directly
        // to the deleted schemes.
        DeleteServiceHelper.delete("bcm_isrpaschemerule",new QFilter[]{new QFilter("rpascheme","in",ids)});
    }
}
