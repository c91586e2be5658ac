/*
 * Checks each scheme row before it is saved. An empty number, then a badly formed number, then a
 * number already used by another scheme of the same model and dimension each add an error message.
 * Because the branches are exclusive, a row gets only the first of these messages that applies.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;

/**
 * A scheme's number is required, well formed and unique among the schemes of its model and dimension.
 */
public class CslSchemeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dy = dataEntity.getDataEntity();
            String number = dy.getString("number");
            if (StringUtils.isEmpty(number)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("编码不能为空。", "CslSchemeValidator_0", "fi-bcm-opplugin", new Object[0]));
            } else if (!BCMNumberRule.checkNumber(number)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "CslSchemeValidator_1", "fi-bcm-opplugin", new Object[0]));
            } else {
                // The id != clause leaves out the row itself, so re-saving a scheme with its own
                // number passes. Schemes in another dimension or model may reuse the number; for
                // example, CS0 is accepted under dimension 21.
                QFilter qf = new QFilter("model", "=", dy.getLong("model.id")).and("dimension", "=", dy.getLong("dimension.id"))
                        .and("number", "=", number).and("id", "!=", dy.getPkValue());
                if (QueryServiceHelper.exists("bcm_cslscheme", qf.toArray())) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码“%s”在当前维度的视图方案中已存在。", "CslSchemeValidator_2", "fi-bcm-opplugin", new Object[0]), number));
                }
            }
        }
    }
}
