/*
 * Validates and saves change-type records, then registers them as relation types for their model.
 * The validator added in onAddValidators checks each record's "number" format and requires
 * "change" or "relatedchangetype" to be filled. endOperationTransaction reads the model from the
 * first record and, when a "bar_save" permission entry exists for "bcm_invchangetype", checks that
 * permission for the model. It then hands a map from number to name for the whole batch to
 * InvRelationTypeHelper.addRelationType.
 */
package kd.fi.bcm.opplugin.invest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.util.KDAssert;

public class InvChangeTypeAddNewOp extends AbstractOperationServicePlugIn {

    private static final String CUR_APP = "fi-bcm-opplugin";
    private static final String NUMBER = "number";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the first entity supplies the model id, so every record in the batch is treated as
        // belonging to that model; an empty array would throw ArrayIndexOutOfBoundsException here.
        long modelId = e.getDataEntities()[0].getLong("model.id");
        String[] perm = getPerm("bar_save", "bcm_invchangetype");
        // The model check runs only when getPerm returned an entry, and it passes the second
        // "@"-separated part, perm[1], as the permission item. A failure throws KDBizException
        // before any relation type is added.
        KDAssert.assertFalse(perm != null && !InvRelationSearchService.checkModelPermission(modelId, "bcm_invchangetype", perm[1]), () -> new KDBizException(ResManager.loadKDString("您没有此操作权限。", "InvChangeTypeAddNewOp_2", CUR_APP, new Object[0])));
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> numbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException when two records in one batch share a
        // number, and NullPointerException when a name is null.
        Map<String, Object> number2Name = Arrays.stream(e.getDataEntities()).collect(Collectors.toMap(t -> t.getString("number"), t -> t.get("name")));
        if (!numbers.isEmpty()) {
            // The whole batch goes to the helper in one call, keyed by number, under the single
            // model id read above.
            InvRelationTypeHelper.addRelationType(modelId, number2Name);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Each entity is checked by both rules, so one record can collect both errors.
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.numberRule(dataEntity);
                    this.nonNullRule(dataEntity);
                }

            }

            private void numberRule(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                String number = dy.getString("number");
                // An empty number is skipped here, so this rule enforces only the format, not
                // presence.
                if (StringUtils.isNotEmpty(number)) {
                    boolean invalid = !BCMNumberRule.checkNumber(number);
                    if (invalid) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "TemplateBaseInfoConfirmValidator_00", "fi-bcm-opplugin", new Object[0]));
                    }
                }

            }

            private void nonNullRule(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                String change = dy.getString("change");
                DynamicObject relatedchangetype = (DynamicObject) dy.get("relatedchangetype");
                // Either field alone is enough; the error is raised only when the change text is
                // empty and the related change type reference is null.
                if (StringUtils.isEmpty(change) && Objects.isNull(relatedchangetype)) {
                    String msg = ResManager.loadKDString("合并范围变动、关联变更类型不能同时为空。", "InvChangeTypeAddNewOp_1", "fi-bcm-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }

            }
        });
    }

    /**
     * Reads the cached permission items for the entity and returns the op key's value split on
     * "@". For example, a value of "a@b" yields ["a","b"]. It returns null when the entity or op
     * key is absent or the value has fewer than two parts.
     */
    private String[] getPerm(String opKey, String entityId) {
        Map<String, Map<String, String>> permItem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permItem.get(entityId);
        if (map != null && map.get(opKey) != null) {
            String[] perm = map.get(opKey).split("@");
            // String.split drops trailing empty strings, so a value such as "a@" gives one part
            // and returns null.
            return perm.length < 2 ? null : perm;
        } else {
            return null;
        }
    }
}
