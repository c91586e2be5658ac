/*
 * Checks investment elimination templates ("bcm_invelimtemplate") on save. For a record with a
 * model, it checks the "billno" format only when the record is new, then checks that the billno is
 * unique within the model. A duplicate stops all further checks for that record. Otherwise it
 * checks each entry row through entryDimCheck. Every record not stopped by a duplicate must also
 * reference an "invrelatypebase" that is set and still exists in the database.
 */
package kd.fi.bcm.opplugin.invtemplate;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.invest.InvelimTemplatePlugin;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 投资抵销模板保存操作插件
 *
 */
public class InvTemplateSaveOp extends AbstractOperationServicePlugIn {

	public static final String FI_BCM_OPPLUGIN = "fi-bcm-opplugin";
	/**
	 * Here the number field is "billno", so both numberRule and uniCheck read and query that
	 * field.
	 */
	private static final String NUMBER = "billno";
	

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
						// The format check is skipped for records whose data entity state says
						// they were loaded from the database.
						boolean fromDb = dyn.getDataEntityState().getFromDatabase();
						if (!fromDb) {
							numberRule(dataEntity);
						}
						// continue also skips the "invrelatypebase" check below, so a duplicate
						// record reports only the fatal duplicate error.
						if (uniCheck(dataEntity, dyn, model)) {
							continue;
						}
						entryDimCheck(dataEntity, dyn, model);
					}
					DynamicObject dynamicObject = dyn.getDynamicObject("invrelatypebase");
					// Existence is queried through the referenced object's own entity name and
					// primary key. A reference that is still set can therefore fail when its
					// target row was deleted.
					if (dynamicObject == null || !QueryServiceHelper.exists(dynamicObject.getDataEntityType().getName(), dynamicObject.getPkValue())) {
						addErrorMessage(dataEntity, ResManager.loadKDString("持股比例类型为空或已被删除，请重新选择。",
								"InvTemplateSaveOp_1", FI_BCM_OPPLUGIN, new Object[0]));
					}
				}
			}


			private void entryDimCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model) {

				// The scheme context is obtained per model id from a thread cache. It decides
				// which mapped fields are required for this model.
				SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(model.getLong("id"));

				boolean isAdjustment = dyn.getBoolean("adjustment");
				DynamicObjectCollection invTplEntry = dyn.getDynamicObjectCollection("invelimtplentry");
				if (invTplEntry == null || invTplEntry.isEmpty()) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请至少填写一行“投资抵销分录”。", "InvTemplateSaveOp_5",
							FI_BCM_OPPLUGIN, new Object[0]));
					return;
				}
				int index = 1;
				for (DynamicObject row : invTplEntry) {
					String msg = ResManager.loadKDString("请填写“投资抵销分录”第%1$d行“%2$s”字段", "InvTemplateSaveOp_2",
							FI_BCM_OPPLUGIN, new Object[0]);
					// The lambda below needs an effectively final copy, because index is
					// incremented at the end of each row.
					int finalIndex = index;
					// Each mapping entry pairs a row field with a scheme field in pair.p1. The row
					// field is required only when the model's scheme has a dimension for p1. A
					// value whose toString is empty counts as missing, and the dimension's name is
					// used as the label.
					InvelimTemplatePlugin.masScheduleMapping.forEach((field, pair) -> {
						Dimension dimension = schemeContext.getDimensionByField(pair.p1);
						if (dimension != null && (row.get(field) == null || StringUtils.isEmpty(row.get(field).toString()))) {
							addErrorMessage(dataEntity, String.format(msg, finalIndex, dimension.getName()));
						}
					});
					// entitycomb is compared with the string "2". On adjustment templates that
					// value is rejected, because the organization may only be the investing unit.
					if (isAdjustment && "2".equals(row.get("entitycomb"))) {
						// 调整类模板，组织只能选择投资单位
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调整类模板，第%d行“组织”字段只能选择投资单位。",
								"InvTemplateSaveOp_3", FI_BCM_OPPLUGIN, new Object[0]),index));
					}

					String ruleexprsource = row.getString("ruleexprsource");
					// The formula is parsed only when the row has dimension-scope rows and a
					// non-empty rule expression.
					if (!CollectionUtil.isEmpty(row.getDynamicObjectCollection("dimscope")) && StringUtils.isNotEmpty(ruleexprsource)) {
						Expression expression = InvestFormulaParseHelper.parseFormula(ruleexprsource);
						// The AtomicBoolean is a flag that can be changed from inside the lambda;
						// it becomes true when a "bn" function call appears anywhere in the
						// expression.
						AtomicBoolean isValid = new AtomicBoolean(false);
						AdjustFormulaParseHelper.walkDeepExpress(expression, (expr) -> {
							// The match ignores case, so "BN(...)" and "bn(...)" are both treated
							// as a balance-number call and produce the error.
							if (expr instanceof FunctionExpr && "bn".equalsIgnoreCase(((FunctionExpr) expr).getFuncionName())) {
								isValid.set(true);
							}
							return expr;
						});
						if (isValid.get()) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行已经开启浮动，不能设置为平衡数。",
									"InvTemplateSaveOp_4", FI_BCM_OPPLUGIN, new Object[0]), index));
						}
					}

					++index;
				}

			}

			private boolean uniCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model) {
				String billno = dyn.getString(NUMBER);
				Object id = dyn.get("id");
				// The query matches another template with the same billno in the same model,
				// excluding this record's own id.
				QFilter qf = new QFilter(NUMBER, "=", billno);
				qf.and("model", "=", model.get("id"));
				qf.and("id", "!=", id);
				boolean exists = QueryServiceHelper.exists("bcm_invelimtemplate", qf.toArray());
				if (exists) {
					String numbermsg = ResManager.loadKDString("“单据编号”已存在，请修改。",
							"InvTemplateSaveOp_6", FI_BCM_OPPLUGIN, new Object[0]);
					// A fatal error is used here, and the true return makes validate skip the
					// remaining checks for this record.
					addFatalErrorMessage(dataEntity, numbermsg);
					return true;
				} else {
					return false;
				}
			}

			private void numberRule(ExtendedDataEntity dataEntity) {
				DynamicObject dy = dataEntity.getDataEntity();
				String number = dy.getString(NUMBER);
				// Unlike the number rules in the other plugins, an empty billno is itself reported
				// as invalid here.
				boolean invalid = StringUtils.isEmpty(number) || !BCMNumberRule.checkNumber(number);
				if (invalid) {
					addErrorMessage(dataEntity, ResManager.loadKDString(
							"编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
							"InvTemplateSaveOp_7", FI_BCM_OPPLUGIN, new Object[0]));
				}
			}
		});
	}

}
