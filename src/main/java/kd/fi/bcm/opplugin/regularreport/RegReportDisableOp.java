/*
 * Sets every selected regular report scheme to the disabled status inside the operation's
 * transaction, after making sure the status field is loaded.
 */
package kd.fi.bcm.opplugin.regularreport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.bcm.common.enums.RegReportStatusEnum;

/**
 * 定期报表-方案禁用op
 *
 */
public class RegReportDisableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The status field is added to the loaded keys so the entities handed to the transaction
        // carry it and the value set below can be written.
        List<String> keys = e.getFieldKeys();
        keys.add("status");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] schemes = e.getDataEntities();
        for (DynamicObject scheme : schemes) {
            scheme.set("status", RegReportStatusEnum.DISABLE.getValue());
        }
    }
}
