/*
 * Validates regular report schemes on save. For each entity it checks the number's format and its
 * uniqueness within the same model, then rejects edits to a scheme whose stored status is no
 * longer draft. Both checks run for every entity, so one entity can receive several error
 * messages.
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
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.regularreport.enums.StatusEnum;

public class RegReportSaveSchemeOPValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities =this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkNumber(dataEntity);
            checkEnable(dataEntity);
        }
    }

    /**
     * 检查编码格式及编码重复
     */
    private void checkNumber(ExtendedDataEntity dataEntity) {
        // Without a model, neither the format check nor the duplicate check runs, since the
        // duplicate query is scoped to the model's id.
        if (dataEntity.getValue("model") == null) {
            return;
        }
        String newNumber = (String) (dataEntity.getValue("number"));
        if (StringUtils.isEmpty(newNumber)) {
            return;
        }
        String regEx = "^\\w+$";// 判断编码是否包含数字，字母和下划线以外的字符
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        // A format error does not end the method, so a badly formed number is still checked for
        // duplicates.
        if (!matcher.matches()) {
            String msg = ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。",
                    "ISSchemeEditPlugin_6", "fi-bcm-formplugin", new Object[0]);
            this.addErrorMessage(dataEntity, msg);
        }
        // Only other schemes of the same model are searched; excluding the entity's own id keeps a
        // re-saved scheme from matching itself.
        QFilter qf = new QFilter("model", "=",
                ((DynamicObject) dataEntity.getValue("model")).getLong("id"))
                .and("id", "!=", dataEntity.getValue("id"));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_regrscheme", "number", qf.toArray());
        // The comparison ignores case, so Abc clashes with an existing ABC.
        if (schemes.stream().anyMatch(scheme -> newNumber.equalsIgnoreCase(scheme.getString("number"))))  {
            String msg = ResManager.loadKDString("存在重复编码，请重试。", "PasteFloatplugin_2",
                    "fi-bcm-formplugin", new Object[0]);
            this.addErrorMessage(dataEntity, msg);
        }

    }
    /**
     * 非草稿状态的方案不可修改
     */
    private void checkEnable(ExtendedDataEntity dataEntity) {
        Long schemeid = (Long) dataEntity.getValue("id");
        // A null or zero id means the scheme has not been stored yet, so there is no saved status
        // to check.
        if (schemeid == null || schemeid ==0L) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", schemeid);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_regrscheme","status", qFilter.toArray());
        // The status read from the database decides, not the one being saved; if no row is found,
        // the save is allowed.
        if (dynamicObject !=null&&!StatusEnum.DRAFT.getValue().equals(dynamicObject.getString("status"))) {
            String msg =ResManager.loadKDString("方案已提交，不能修改。","RegReportSchemePlugin_2","fi-bcm-formplugin",new Object[]{});
            this.addErrorMessage(dataEntity,msg);
        }

    }
}
