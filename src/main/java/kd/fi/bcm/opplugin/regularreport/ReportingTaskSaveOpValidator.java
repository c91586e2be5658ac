/*
 * Validates reporting tasks on save. For each entity it collects messages for an already enabled
 * stored task, an invalid number, an invalid local export path and an empty report template list,
 * then adds them as a single error.
 */
package kd.fi.bcm.opplugin.regularreport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;

/**
 * 报送任务-保存校验器
 *
 */
public class ReportingTaskSaveOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each data entity is checked on its own, and its messages are joined into one error
        // for it.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            StringBuilder msg = new StringBuilder();
            // An id of zero means a new task, so only stored tasks are looked up, and they are
            // blocked when their stored enable flag is "1".
            if (dynamicObject.getLong("id") != 0L) {
                DynamicObject existingTask = QueryServiceHelper.queryOne("bcm_reporting_task", "id,enable", new QFilter[]{new QFilter("id", "=", dynamicObject.getLong("id"))});
                if (existingTask != null && "1".equals(existingTask.get("enable"))) {
                    msg.append(ResManager.loadKDString("任务已启用，不允许修改。", "CM-W-516683", "fi-bcm-opplugin", new Object[0]));
                }
            }
            String newNumber = dynamicObject.getString("number");
            String regEx = "^\\w+$";
            Pattern pattern = Pattern.compile(regEx);
            // In Java, \w covers ASCII letters, digits and underscore, so an empty number or one
            // containing spaces fails.
            Matcher matcher = pattern.matcher(newNumber);
            if (!matcher.matches()) {
                msg.append(ResManager.loadKDString("编码只能包含数字、字母和下划线，请修改后重试。", "DISchemeEditPlugin_19", "fi-bcm-opplugin", new Object[0]));
            }

            String exportPath = dynamicObject.getString("exportpath");
            // The path must be a drive letter and colon followed by backslash-separated parts
            // without |><?*":/ characters and with no trailing backslash: D:\out\daily passes and
            // D:\out\ fails. The rule only applies when the entity has no jqtype property or
            // jqtype holds the client value.
            if (!exportPath.matches("^[A-Za-z]:(\\\\[^|><?*\":/]*)*(?<!\\\\)$") && (!dynamicObject.containsProperty("jqtype") || JqTypeEnum.Client.getValue().equals(dynamicObject.getString("jqtype")))) {
                msg.append(ResManager.loadKDString("本地文件路径为空，或格式非法。", "LinuxHelper_3", "fi-bcm-opplugin", new Object[0]));
            }
            DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection("reportentry");
            if (reportEntry.isEmpty()) {
                //报表模板不能为空
                msg.append(ResManager.loadKDString("报表模板不能为空。", "RefCalculate_3", "fi-bcm-opplugin", new Object[0]));
            }
            if (msg.length() > 0) {
                this.addErrorMessage(dataEntity, msg.toString());
            }
        }
    }
}
