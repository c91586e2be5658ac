/*
 * When a consolidation scheme node of the Entity dimension is newly saved, the end-of-transaction
 * hook adds a reference to it in the scenecslscheme collection of each level-2 scenario member of
 * the same model, then saves those members. Edits, nodes whose nodetype is "0" and schemes of
 * other dimensions are skipped. CslSchemeValidator does the validation.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * 合并体系方案
 */
public class CslSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CslSchemeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the first data entity is handled; any others in the batch get no scenario
        // references.
        DynamicObject dy = e.getDataEntities()[0];
        // ope_type is read from the operation options; when it equals the EDIT status text, the
        // save counts as an edit and is skipped.
        if (OperationStatus.EDIT.toString().equals(this.getOption().getVariableValue("ope_type"))
                || "0".equals(dy.getString("nodetype"))
                || !SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dy.getString("dimension.number"))) {
            return;
        }

        long id = dy.getLong("id");

        long modelId = dy.getLong("model.id");

        QFilter qf = new QFilter("model", "=", modelId);
        // Only scenario members at level 2 of the model's tree receive the reference.
        qf.and("level", "=", 2);

        DynamicObject[] sceneDys = BusinessDataServiceHelper.load("bcm_scenemembertree",
                "scenecslscheme, id", qf.toArray());
        if (sceneDys.length == 0) {
            return;
        }

        // The row type is taken from the first member's collection so each new row matches the
        // collection it joins; the empty check above keeps sceneDys[0] valid.
        DynamicObjectType sceneCslDyType = sceneDys[0].getDynamicObjectCollection("scenecslscheme").getDynamicObjectType();

        for (DynamicObject sceneDy : sceneDys) {
            DynamicObjectCollection sceneCslDys = sceneDy.getDynamicObjectCollection("scenecslscheme");
            DynamicObject sceneCslDy = new DynamicObject(sceneCslDyType);
            // fbasedataid holds the referenced record's id, here the scheme's id.
            sceneCslDy.set("fbasedataid", id);
            sceneCslDys.add(sceneCslDy);
        }

        // All changed scenario members are written in one save call.
        SaveServiceHelper.save(sceneDys);

    }

}
