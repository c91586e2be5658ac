/*
 * Registers its validator for the reporting task save; the operation adds no other step of its
 * own.
 */
package kd.fi.bcm.opplugin.regularreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 报送任务-保存op
 */
public class ReportingTaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ReportingTaskSaveOpValidator());
    }
}
