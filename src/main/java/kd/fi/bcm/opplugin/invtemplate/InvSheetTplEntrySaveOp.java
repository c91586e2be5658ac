/*
 * Checks investment sheet templates on save. For each record that has a model, it first checks the
 * "number" format. It then checks every row of the "invelimtplentry" entry for fields the model
 * requires: change type and audit trail when the model has those dimensions, data source and GAAP
 * when the model's flags say so, our-company when that dimension exists, and one column per
 * user-defined dimension. Records without a model are not checked at all.
 */
package kd.fi.bcm.opplugin.invtemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 投资单据保存操作插件
 *
 */
public class InvSheetTplEntrySaveOp extends AbstractOperationServicePlugIn {
	public static final String FI_BCM_OPPLUGIN = "fi-bcm-opplugin";
	private static final String NUMBER = "number";
	/**
	 * Maps dimension field keys "dim1".."dim6" to the row columns "userdefine1".."userdefine6". It
	 * is filled in the constructor and read by the anonymous validator through
	 * InvSheetTplEntrySaveOp.this.
	 */
	private final Map<String, String> userdefineMap2Nums = new HashMap<>();

	public InvSheetTplEntrySaveOp() {
		userdefineMap2Nums.put("dim1", "userdefine1");
		userdefineMap2Nums.put("dim2", "userdefine2");
		userdefineMap2Nums.put("dim3", "userdefine3");
		userdefineMap2Nums.put("dim4", "userdefine4");
		userdefineMap2Nums.put("dim5", "userdefine5");
		userdefineMap2Nums.put("dim6", "userdefine6");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dyn = dataEntity.getDataEntity();
					DynamicObject model = dyn.getDynamicObject("model");
					if (model != null) {
						// Both dimension lookups use the model id and are done once per record,
						// not once per row.
						boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
						boolean existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
						// The number check runs before the row checks and does not stop them, so
						// errors from both accumulate on the same entity.
						numberRule(dataEntity);
						entryRowsDimCheck(dataEntity, dyn, model, existAuditTrail, existChangeType);
					}
				}
			}

			private void entryRowsDimCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model,
					boolean existAuditTrail, boolean existChangeType) {
				// Maps the model's dimension numbers to field keys such as "dim2". It is used only
				// to locate the user-defined column for each user-defined dimension.
				Map<String, String> numMapped = DimensionServiceHelper
						.getDimensionNumMapped(model.getLong("id"));
				boolean isspptdatasort = model.getBoolean("isspptdatasort");
				boolean isspptmultrule = model.getBoolean("isspptmultrule");
				boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
				List<String> userDefineds = DimensionServiceHelper
						.getUserDefineDimensionNumListByModel(model.getLong("id"));
				DynamicObjectCollection invTplEntry = dyn.getDynamicObjectCollection("invelimtplentry");
				// An empty or absent entry gives a single error and skips every per-row check.
				if (invTplEntry == null || invTplEntry.size() <= 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请至少填写一行“投资抵销分录”。",
							"InvSheetTplEntrySaveOp_7", FI_BCM_OPPLUGIN, new Object[0]));
					return;
				} else {
					// Row numbers in messages are 1-based and advance once per row.
					int index = 1;
					for (DynamicObject row : invTplEntry) {
						// The template takes %1$d as the row number and %2$s as a field label. For
						// example, row 2 with no change type reports "第2行“变动类型”".
						String msg = ResManager.loadKDString("请填写“投资抵销分录”第%1$d行“%2$s”字段",
								"InvSheetTplEntrySaveOp_1", FI_BCM_OPPLUGIN, new Object[0]);
						// Each required-field check is independent, so one row can produce several
						// errors.
						if (existChangeType && row.get("changetype") == null) {
							addErrorMessage(dataEntity, String.format(msg, index,
									ResManager.loadKDString("变动类型", "InvSheetTplEntrySaveOp_2", FI_BCM_OPPLUGIN, new Object[0])));
						}

						if (existAuditTrail && row.get("audittrail") == null) {
							addErrorMessage(dataEntity, String.format(msg, index,
									ResManager.loadKDString("审计线索", "InvSheetTplEntrySaveOp_3", FI_BCM_OPPLUGIN, new Object[0])));
						}

						if (isspptdatasort && row.get("datasource") == null) {
							addErrorMessage(dataEntity, String.format(msg, index,
									ResManager.loadKDString("数据分类", "InvSheetTplEntrySaveOp_4", FI_BCM_OPPLUGIN, new Object[0])));
						}

						if (isspptmultrule && row.get("multigaap") == null) {
							addErrorMessage(dataEntity, String.format(msg, index,
									ResManager.loadKDString("准则", "InvSheetTplEntrySaveOp_5", FI_BCM_OPPLUGIN, new Object[0])));
						}

						if (existsMyCompanyDim && row.get("mycompany") == null) {
							addErrorMessage(dataEntity, String.format(msg, index,
									ResManager.loadKDString("我方组织", "InvSheetTplEntrySaveOp_6", FI_BCM_OPPLUGIN, new Object[0])));
						}

						// For each user-defined dimension number, numMapped gives its field key
						// and userdefineMap2Nums gives the row column. For example, "UD1" mapped
						// to "dim3" requires row.get("userdefine3") to be non-null. The message
						// uses the dimension number itself as the label.
						for (int i = 1; i <= userDefineds.size(); ++i) {
							if (row.get(InvSheetTplEntrySaveOp.this.userdefineMap2Nums.get(numMapped.get(userDefineds.get(i - 1)))) == null) {
								addErrorMessage(dataEntity,
										String.format(msg, index, userDefineds.get(i - 1)));
							}
						}

						++index;
					}

				}
			}
			
			private void numberRule(ExtendedDataEntity dataEntity) {
				DynamicObject dy = dataEntity.getDataEntity();
				String number = dy.getString(NUMBER);
				// An empty number passes this rule; only a non-empty number is format-checked.
				if (StringUtils.isNotEmpty(number)) {
					boolean invalid = !BCMNumberRule.checkNumber(number);
					if (invalid) {
						addErrorMessage(dataEntity, ResManager.loadKDString(
								"编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
								"InvSheetTplEntrySaveOp_8", FI_BCM_OPPLUGIN, new Object[0]));
					}
				}

			}
		});
	}

}
