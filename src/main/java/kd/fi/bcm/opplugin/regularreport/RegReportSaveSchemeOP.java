/*
 * After a regular-report scheme is saved, this operation plugin writes the records that hang off
 * it. For each saved scheme, unless the save came from the cell-mapping tab, it does the following
 * in order: it sets up dimension data once; it syncs the organization single-map rows and collects
 * the target org ids; it upserts the RPA scheme for those orgs; it writes the file and sheet
 * naming rules under that RPA scheme's id; it replaces the ini rows; and it syncs the
 * check-formula mappings. Finally it either wipes or syncs the sheet and cell mappings. The order
 * matters because the naming rules need the RPA scheme id, and the RPA scheme needs the org list.
 */
package kd.fi.bcm.opplugin.regularreport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.regularreport.consts.ISFormulaMappingEntConst;
import kd.fi.bcm.common.regularreport.consts.IsRpaSchemeConst;
import kd.fi.bcm.common.regularreport.consts.IsSingleMapConst;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.regularreport.enums.TabKeyEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;

public class RegReportSaveSchemeOP extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Runs the scheme validator in addition to whatever validators the superclass registers.
		e.addValidator(new RegReportSaveSchemeOPValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// By this stage each entity has a primary key, and every helper below reads it as the
		// scheme id.
		DynamicObject[] dataEntities = e.getDataEntities();
		OperateOption option = this.getOption();
		for (DynamicObject d : dataEntities) {
			// Both options are the same for every entity in the batch. A null tab key is not equal
			// to the cell-mapping value, so processing goes ahead.
			String curTabKey = option.getVariableValue("currenttabkey", null);
			// 是否清空数据
			String clearData = option.getVariableValue("clearData", null);
			// A save started from the cell-mapping tab changes none of the dependent records for
			// that entity.
			if (TabKeyEnum.CELLMAPPING.getValue().equals(curTabKey)) {
				continue;
			}
			// 维度数据初始化
			saveInitDim(d);
			// 保存组织映射关系实体
			List<Long> orgList = saveOrgMappingEntity(d);
			// 保存RPA方案
			Long rpaschemeId = saveRpaScheme(d, orgList);
			// This call must follow saveRpaScheme because it writes rules keyed by the id that
			// saveRpaScheme returns.
			saveRpaFileModel(d, rpaschemeId);
			// 保存Ini
			saveIni(d);
			// 保存校验公式映射关系
			saveFormulaMapping(d);
			// Only the exact string "true" clears the mappings; null or any other value takes the
			// sync path instead.
			if ("true".equals(clearData)) {
				deleteReportMapping(d);
			} else {
				// 保存sheet映射关系
				saveSheetMapping(d);
			}
		}
	}

	/**
	 * Removes every sheet mapping and cell mapping row of the scheme, whatever the sheet entries
	 * now contain.
	 */
	private void deleteReportMapping(DynamicObject d) {
		// 删除sheettab与模板映射关系
		// 删除单元格映射关系
		DeleteServiceHelper.delete("bcm_issheetmapping", new QFilter[] { new QFilter("scheme", "=",
				d.getPkValue()) });
		DeleteServiceHelper.delete("bcm_iscellmappingdata", new QFilter[] { new QFilter("scheme", "=",
				d.getPkValue()) });
	}

	/**
	 * 校验公式与模板映射关系-保存
	 *
	 * @param d
	 */
	private void saveFormulaMapping(DynamicObject d) {
		// The scheme id is not stored on the mapping rows themselves; they hang off the scheme's
		// default formula scheme.
		long schemeId = d.getLong("id");
		// The default formula scheme is looked up or created before the property check, so every
		// processed scheme ends up with one even when no check entries are sent.
		Long formulaSchemeId = initDefaultFormulaSchema(schemeId);
		// If the form does not carry the check entry at all, the stored mappings are left as they
		// are.
		if (!d.containsProperty("checkentity")) {
			return;
		}
		DynamicObjectCollection newCheckEntities = d.getDynamicObjectCollection("checkentity");
		DynamicObject[] formulaMappingArr = queryFormulaMappingentDB(formulaSchemeId);
		// An empty check entry means no formula mapping should remain, so all rows under the
		// formula scheme are removed.
		if (newCheckEntities.isEmpty()) {
			if (formulaMappingArr.length > 0) {
				QFilter qFilter = new QFilter("scheme", "=", formulaSchemeId);
				DeleteServiceHelper.delete("bcm_isformulamappingent", qFilter.toArray());
			}
			return;
		}

		// 删除未关联模板的数据
		Set<Long> deleteIds = Arrays.stream(formulaMappingArr)
				.filter(v -> v.getDynamicObject("template") == null)
				.map(v -> v.getLong("id"))
				.collect(Collectors.toSet());

		// Rows with no template can never match a check template, so they are deleted up front.
		if (!deleteIds.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", deleteIds);
			DeleteServiceHelper.delete("bcm_isformulamappingent", qFilter.toArray());
		}

		// Collectors.toMap throws IllegalStateException if two stored rows share a template id, so
		// this expects at most one row per template.
		Map<Long, DynamicObject> formulaMap = Arrays.stream(formulaMappingArr)
				.filter(v -> v.getDynamicObject("template") != null)
				.collect(Collectors.toMap(v -> v.getDynamicObject("template").getLong("id"), v -> v));
		// Entry rows without a check template are dropped. For example, entries for templates 5, 5
		// and 7 form two groups, which give two mapping objects, the first with two detail rows.
		Map<Long, List<DynamicObject>> collect = newCheckEntities.stream()
				.filter(v -> v.getDynamicObject("checktemplate") != null)
				.collect(Collectors.groupingBy(v -> v.getDynamicObject("checktemplate").getLong("id")));
		List<DynamicObject> saveList = new ArrayList<>(collect.size());
		List<DynamicObject> updateList = new ArrayList<>(collect.size());
		collect.forEach((templateid, list) -> {
			Date now = TimeServiceHelper.now();
			long currUserId = RequestContext.get().getCurrUserId();

			// Removing the matched row leaves only the templates that no longer appear in the
			// entry, and those are deleted at the end.
			DynamicObject formulaMapping = formulaMap.remove(templateid);
			// 新增
			if (formulaMapping == null) {
				formulaMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isformulamappingent");
				formulaMapping.set("scheme", formulaSchemeId);
				formulaMapping.set("creator", currUserId);
				formulaMapping.set("createtime", now);
				formulaMapping.set("template", templateid);
				saveList.add(formulaMapping);

			} else { // 更新
				updateList.add(formulaMapping);
			}

			formulaMapping.set("modifier", currUserId);
			formulaMapping.set("modifytime", now);
			//将单据的明细全部清空
			DynamicObjectCollection oldCollection = formulaMapping.getDynamicObjectCollection("entryentity");
			oldCollection.clear();
			for (DynamicObject newCheckEntity : list) {
				DynamicObject object = newCheckEntity.getDynamicObject("check");
				String jiuqi = newCheckEntity.getString("jiuqi");
				String jqchktype = newCheckEntity.getString("jqchktype");
				int seq = newCheckEntity.getInt("seq");
				DynamicObject newDy = oldCollection.addNew();
				newDy.set("seq", seq);
				newDy.set("check", object);
				newDy.set("jiuqi", jiuqi);
				newDy.set("jqchktype", jqchktype);
			}
		});

		if (!saveList.isEmpty()) {
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}

		if (!updateList.isEmpty()) {
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		}

		// Templates left in the map have no check entries any more, so their rows under this
		// formula scheme are deleted.
		if (!formulaMap.isEmpty()) {
			QFilter qFilter = new QFilter("scheme", "=", formulaSchemeId).and("template", "in", formulaMap.keySet());
			DeleteServiceHelper.delete("bcm_isformulamappingent", qFilter.toArray());
		}
	}

	private static DynamicObject[] queryFormulaMappingentDB(Long formulaSchemeId) {
		// Loads every stored mapping row of the given formula scheme, with the field list from
		// ISFormulaMappingEntConst.
		QFilter qFilter = new QFilter("scheme", "=", formulaSchemeId);
		return BusinessDataServiceHelper.load("bcm_isformulamappingent", ISFormulaMappingEntConst.FIELDS, new QFilter[]{qFilter});
	}

	/**
	 * 初始化默认公式方案
	 *
	 * @param id
	 * @return
	 */
	 private Long initDefaultFormulaSchema(Long id) {
		// Finds the formula scheme numbered "default" for this report scheme, or creates one, and
		// returns its id either way.
		QFilter qFilter = new QFilter("scheme.id", "=", id).and("number", "=", "default");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isformulascheme", "id", new QFilter[] { qFilter });
		if (dynamicObject != null) {
			return dynamicObject.getLong("id");
		} else {
			// The new default scheme is marked preset and named with the localized default text.
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_isformulascheme");
			String msg = ResManager.loadKDString("默认公式方案", "RegReportSaveSchemeOP_0", "fi-bcm-opplugin", new Object[0]);
			dy.set("scheme", id);
			dy.set("number", "default");
			dy.set("name", msg);
			dy.set("ispreset", "1");
			SaveServiceHelper.save(new DynamicObject[] { dy });
			// Returns the id read from the saved object.
			return dy.getLong("id");
		}
	}

	/**
	 * 存成数据适配结构中的ini配置结构-保存
	 *
	 * @param dynamicObject
	 */
	private void saveIni(DynamicObject dynamicObject) {
		/*
		 * 保存cacheini数据
		 */
		long schemeid = dynamicObject.getLong("id");
		// cacheini holds a JSON array of strings. When it is blank, the stored ini rows are kept
		// unchanged.
		String cache = dynamicObject.getString("cacheini");
		if (StringUtils.isNotBlank(cache)) {
			// Each string becomes one row, and its list index becomes ordernum. For example,
			// ["a","b"] gives ordernum 0 and 1.
			List<String> dataList = SerializationUtils.fromJsonStringToList(cache, String.class);
			DynamicObject saveData = null;
			DynamicObject[] doArr = new DynamicObject[dataList.size()];
			long userId = RequestContext.get().getCurrUserId();
			Date date = new Date();
			for (int i = 0; i < dataList.size(); i++) {
				saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
				saveData.set("scheme", schemeid);
				saveData.set("type", "1");
				saveData.set("value", dataList.get(i));
				saveData.set("ordernum", i);
				saveData.set("creater", userId);
				saveData.set("createdate", date);
				saveData.set("modifier", userId);
				saveData.set("modifydate", date);
				doArr[i] = saveData;
			}
			// The delete filters by scheme only, not by type, so all ini rows of the scheme are
			// replaced by the new list.
			QFilter qf = new QFilter("scheme", "=", schemeid);
			DeleteServiceHelper.delete("bcm_iniruledata", new QFilter[] { qf });
			SaveServiceHelper.save(doArr);
		}
	}

	/**
	 * 保存RPA映射数据
	 *
	 * @param dynamicObject
	 */
	private void saveRpaFileModel(DynamicObject dynamicObject, Long rpaschemeId) {
		// Web or NvWare schemes get fixed naming rules. Other schemes take their rules from the
		// cached JSON. The property check keeps schemes without jqtype on the cached path.
		if (dynamicObject.containsProperty("jqtype") && JqTypeEnum.isWebOrNvWare(dynamicObject.getString("jqtype"))) {
			saveJqWebFileRule(rpaschemeId);
		} else {
			String fileName = dynamicObject.getString("cachefilename");
			String sheetName = dynamicObject.getString("cachesheetname");
			List<RpaFileModel> models = new ArrayList<>();
			// Each cached JSON string that is present becomes one model bound to the RPA scheme. A
			// missing string adds nothing.
			if (StringUtils.isNotEmpty(fileName)) {
				RpaFileModel fileModel = SerializationUtils.fromJsonString(fileName, RpaFileModel.class);
				fileModel.setRpascheme(rpaschemeId);
				models.add(fileModel);
			}
			if (StringUtils.isNotEmpty(sheetName)) {
				RpaFileModel sheetModel = SerializationUtils.fromJsonString(sheetName, RpaFileModel.class);
				sheetModel.setRpascheme(rpaschemeId);
				models.add(sheetModel);
			}
			saveRpaFileModel(rpaschemeId, models);
		}
	}

	/**
	 * Web或NvWare类型-保存文件及sheet命名规则
	 *
	 * @param rpaSchemeId
	 */
	private void saveJqWebFileRule(long rpaSchemeId) {
		// Builds a fixed rule set and writes it in place of the stored type "1" and type "2" rules
		// of the RPA scheme.
		long userId = RequestContext.get().getCurrUserId();
		Date date = TimeServiceHelper.now();
		List<DynamicObject> rules = new ArrayList<>(16);
		// The sheet name is the report number followed by the report name, joined by "-".
		List<Map<String, String>> sheetNameRules = new ArrayList<>(2);
		setNameRule(sheetNameRules, ExportFileRuleEnum.JQ_REPORT_NUMBER, "-");
		setNameRule(sheetNameRules, ExportFileRuleEnum.JQ_REPORT_NAME, "");

		// The file name rules are the enterprise code, the report type code, the text part and the
		// company name, in that order.
		List<Map<String, String>> fileNameRules = new ArrayList<>(16);
		setNameRule(fileNameRules, ExportFileRuleEnum.ENTERPRISECODE, "");
		setNameRule(fileNameRules, ExportFileRuleEnum.REPORTTYPECODE, "");
		setNameRule(fileNameRules, ExportFileRuleEnum.TXT, "");
		setNameRule(fileNameRules, ExportFileRuleEnum.COMPANY_NAME, "");

		List<Pair<String, List<Map<String, String>>>> nameRules = new ArrayList<>(2);
		// Sheet rules are written as type "2" and file rules as type "1". These are the same two
		// types deleted below.
		nameRules.add(Pair.onePair("2", sheetNameRules));
		nameRules.add(Pair.onePair("1", fileNameRules));

		for (Pair<String, List<Map<String, String>>> pair : nameRules) {
			// ordernum restarts at 0 for each type, which gives six rows: type "2" with 0–1 and
			// type "1" with 0–3.
			for (int i = 0; i < pair.p2.size(); i++) {
				DynamicObject nameRule = BusinessDataServiceHelper.newDynamicObject("bcm_isrpaschemerule");
				nameRule.set("rpascheme", rpaSchemeId);
				nameRule.set("ordernum", i);
				nameRule.set("type", pair.p1);
				nameRule.set("namecode", pair.p2.get(i).get("namecode"));
				nameRule.set("fixedvalue", pair.p2.get(i).get("fixedvalue"));
				nameRule.set("joinsymbol", pair.p2.get(i).get("joinsymbol"));
				nameRule.set("creater", userId);
				nameRule.set("createdate", date);
				nameRule.set("modifier", userId);
				nameRule.set("modifydate", date);
				rules.add(nameRule);
			}
		}

		// Both types are deleted before the save, so repeated saves do not pile up duplicate
		// rules.
		Set<String> types = Sets.newHashSet("1", "2");
		QFilter qf = new QFilter("rpascheme", "=", rpaSchemeId)
				.and("type", "in", types);
		DeleteServiceHelper.delete("bcm_isrpaschemerule", new QFilter[] { qf });

		SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
	}

	/**
	 * Adds one rule map to the list. Only the TXT rule carries a fixed value of "-"; all others
	 * carry an empty fixed value.
	 */
	private void setNameRule(List<Map<String, String>> nameRules, ExportFileRuleEnum rule, String joinSymbol) {
		Map<String, String> nameRule = new HashMap<>(2);
		nameRule.put("namecode", rule.getCode());
		nameRule.put("joinsymbol", joinSymbol);
		nameRule.put("fixedvalue", rule == ExportFileRuleEnum.TXT ? "-" : "");
		nameRules.add(nameRule);
	}

	private void saveRpaFileModel(Long rpascheme, List<RpaFileModel> models) {
		// With no models, no delete happens, so the stored rules stay.
		if (models.isEmpty()) {
			return;
		}
		// 文件规则数据量
		Integer size = models.stream().map(r -> r.getCodeList().size()).reduce(Integer::sum).orElse(0);
		// 规则类型集合
		Set<String> typeSet = models.stream().map(RpaFileModel::getType).collect(Collectors.toSet());

		DynamicObject[] doArr = new DynamicObject[size];
		int index = 0;
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (RpaFileModel model : models) {
			List<String> dataList = model.getCodeList();
			for (int i = 0; i < dataList.size(); i++) {
				DynamicObject saveData = BusinessDataServiceHelper.newDynamicObject("bcm_isrpaschemerule");
				saveData.set("rpascheme", model.getRpascheme());
				// ordernum restarts at 0 within each model, as in the fixed rule path.
				saveData.set("ordernum", i);
				saveData.set("type", model.getType());
				saveData.set("namecode", dataList.get(i));
				saveData.set("fixedvalue", model.getTextvalue());
				saveData.set("joinsymbol", model.getJoinsymbol());
				saveData.set("creater", userId);
				saveData.set("createdate", date);
				saveData.set("modifier", userId);
				saveData.set("modifydate", date);
				doArr[index++] = saveData;
			}
		}
		QFilter qf = new QFilter("rpascheme", "=", rpascheme)
				.and("type", "in", typeSet);
		DeleteServiceHelper.delete("bcm_isrpaschemerule", new QFilter[] { qf });
		// After the loops, index equals size, so every array slot holds a row when it is saved.
		SaveServiceHelper.save(doArr);
	}

	/**
	 * 维度数据初始化-保存
	 *
	 * @param d
	 */
	private void saveInitDim(DynamicObject d) {
		// Dimension data is set up only once per scheme. If any base entity list row already
		// exists, the whole step is skipped.
		if (QueryServiceHelper.exists("bcm_isbaseentlist",
				new QFilter("scheme", "=", d.getPkValue()).toArray())) {
			return;
		}
		// Both the source system and the target system must be set. Otherwise nothing is set up.
		if (d.getDynamicObject("issrc") != null && d.getDynamicObject("istarg") != null) {
			MappingContext context = new MappingContext(d);
			// The source side and then the target side prepare their entity data before the
			// mapping service inserts the preset dimension data.
			context.getSource().preOutEntityData(d);
			context.getTarget().preOutEntityData(d);
			MappingService service = new MappingService(d, true);
			service.insertDimPreData();
		}
	}

	/**
	 * 组织映射关系实体-保存
	 *
	 * @param dynamicObject
	 */
	private List<Long> saveOrgMappingEntity(DynamicObject dynamicObject) {
		long schemeid = dynamicObject.getLong("id");
		// Takes the scheme's dimension map whose target dimension type is not the extended
		// structure. Its id is written as dimmapid on new rows.
		QFilter filters = new QFilter("scheme", "=", schemeid)
				.and("isdimmaptargentry.tagdimtype", "!=", "bcm_structofextend");
		DynamicObject isdimmap = QueryServiceHelper.queryOne("bcm_isdimmap", "id", filters.toArray());
		QFilter qFilter = new QFilter("schemeid", "=", schemeid);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_issinglemap", IsSingleMapConst.FIELDS, qFilter.toArray());
		// Stored single-map rows are keyed by id so that entry rows can be matched to them through
		// orgmappingentityid.
		Map<Long, DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("orgmappingentity");
		List<DynamicObject> saveList = new ArrayList<>();
		List<DynamicObject> updateList = new ArrayList<>();
		List<Long> orgList = new ArrayList<>(collection.size());
		for (DynamicObject object : collection) {
			// When an entry row has no target member, its org is left out of the RPA scheme, and
			// its target fields are written as empty strings and 0.
			DynamicObject member = object.getDynamicObject("entitymember");
			if (member != null) {
				orgList.add(member.getLong("id"));
			}
			String srcmembname = object.getString("srcmembname");
			String srcmembnumber = object.getString("srcmembnumber");
			String srcreporttype = object.getString("srcreporttype");
			String reportdatatype = object.getString("reportdatatype");
			long id = object.getLong("orgmappingentityid");

			Date now = TimeServiceHelper.now();
			long currUserId = RequestContext.get().getCurrUserId();

			// The matched row is taken out of the map. The rows still in the map after the loop no
			// longer have entries and are deleted.
			DynamicObject issinglemapdy = collect.remove(id);
			// 新增
			if (id == 0L || issinglemapdy == null) {
				id = GlobalIdUtil.genGlobalLongId();
				issinglemapdy = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
				issinglemapdy.set("scope", 1);
				issinglemapdy.set("creator", currUserId);
				issinglemapdy.set("createtime", now);
				issinglemapdy.set("schemeid", schemeid);
				issinglemapdy.set("dimmapid", isdimmap.getLong("id"));
				issinglemapdy.set("id", id);
				saveList.add(issinglemapdy);
			} else { // 更新
				updateList.add(issinglemapdy);
			}

			// The source and target fields are written on both new and existing rows, so the
			// edited values always replace the stored ones.
			issinglemapdy.set("srcmembname", srcmembname);
			issinglemapdy.set("srcmembnumber", srcmembnumber);
			issinglemapdy.set("srcreporttype", srcreporttype);
			issinglemapdy.set("reportdatatype", reportdatatype);
			issinglemapdy.set("targmembname", member == null ? "" : member.getString("name"));
			issinglemapdy.set("targmembnumber", member == null ? "" : member.getString("number"));
			issinglemapdy.set("targmembid", member == null ? 0L : member.getLong("id"));
			issinglemapdy.set("modifier", currUserId);
			issinglemapdy.set("modifytime", now);
		}

		if (!saveList.isEmpty()) {
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
		if (!updateList.isEmpty()) {
			// Existing rows go through update, and new rows go through save.
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		}
		if (!collect.isEmpty()) {
			DeleteServiceHelper.delete("bcm_issinglemap", new QFilter("id", "in", collect.keySet()).toArray());
		}

		return orgList;
	}

	/**
	 * Returns true only when the member's name, number and id match the stored target fields and
	 * all four source fields match their stored values. The member and the passed strings must be
	 * non-null.
	 */
	private boolean isOrgEqual(DynamicObject issinglemapdy, DynamicObject member, String srcmembname, String srcmembnumber,
							   int srcreporttype, String reportdatatype) {
		String name = member.getString("name");
		String number = member.getString("number");
		long id = member.getLong("id");

		String srcmembnamedb = issinglemapdy.getString("srcmembname");
		String srcmembnumberdb = issinglemapdy.getString("srcmembnumber");
		int srcreporttypedb = issinglemapdy.getInt("srcreporttype");
		String reportdatatypedb = issinglemapdy.getString("reportdatatype");
		String targmembname = issinglemapdy.getString("targmembname");
		String targmembnumber = issinglemapdy.getString("targmembnumber");
		long targmembid = issinglemapdy.getLong("targmembid");
		return name.equals(targmembname) && number.equals(targmembnumber) && id == targmembid
				&& srcmembname.equals(srcmembnamedb) && srcmembnumber.equals(srcmembnumberdb)
				&& srcreporttype == srcreporttypedb && reportdatatype.equals(reportdatatypedb);
	}

	/**
	 * RPA方案-保存
	 *
	 * @param dynamicObject 方案
	 * @param orgList       组织列表
	 */
	private Long saveRpaScheme(DynamicObject dynamicObject, List<Long> orgList) {
		long schemeid = dynamicObject.getLong("id");
		String fileType = dynamicObject.getString("filetype");
		boolean createinifile = dynamicObject.getBoolean("createinifile");
		boolean mergeinifile = dynamicObject.getBoolean("mergeinifile");
		DynamicObject model = dynamicObject.getDynamicObject("model");
		QFilter qFilter = new QFilter("scheme", "=", schemeid);
		// One RPA scheme row is kept per report scheme.
		DynamicObject rpaDy = BusinessDataServiceHelper.loadSingle("bcm_isrpascheme", IsRpaSchemeConst.FIELDS, qFilter.toArray());
		// Number, model, scheme, data source and currency are set only when the row is first
		// created. Later saves leave them unchanged.
		if (rpaDy == null) {
			rpaDy = BusinessDataServiceHelper.newDynamicObject("bcm_isrpascheme");
			rpaDy.set("number", dynamicObject.getString("number"));
			rpaDy.set("model", model);
			rpaDy.set("scheme", schemeid);
			rpaDy.set("datasource", "regularreport");
			rpaDy.set("currency", LongUtil.toLong(getCurrency(model)));
		}
		// The entity entry is rebuilt from the org list on every save. Each org gets entity scope
		// "10".
		DynamicObjectCollection collection = rpaDy.getDynamicObjectCollection("entryentity");
		collection.clear();
		for (Long org : orgList) {
			DynamicObject object = collection.addNew();
			object.set("entity", org);
			object.set("entityscope", "10");
		}
		// The name, the ini flags and the file type are refreshed on every save.
		rpaDy.set("name", dynamicObject.getString("name"));
		rpaDy.set("createinifile", createinifile);
		rpaDy.set("mergeinifile", mergeinifile);
		rpaDy.set("filetype", fileType);
		SaveServiceHelper.save(new DynamicObject[] { rpaDy });
		return rpaDy.getLong("id");
	}

	private String getCurrency(DynamicObject model) {
		// Looks up the model's currency member numbered "DC". If none exists, it falls back to
		// "EC" and returns that member's id as text.
		QFBuilder qfBuilder = new QFBuilder("model", "=", model.getLong("id"));
		qfBuilder.add("number", "=", "DC");
		DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		if (cyDy == null) {
			qfBuilder = new QFBuilder("model", "=", model.getLong("id"));
			qfBuilder.add("number", "=", "EC");
			cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		}
		return String.valueOf(cyDy.getLong("id"));
	}

	/**
	 * Sheet映射-保存
	 *
	 * @param dynamicObject
	 */
	private void saveSheetMapping(DynamicObject dynamicObject) {

		// The sheet entries are matched against the stored sheet mappings by sheetmappingid.
		// Unmatched mappings are deleted, and cell mappings are dropped where their sheet changed
		// or went away.
		Object schemeId = dynamicObject.getPkValue();
		DynamicObjectCollection sheetEntryCollection = dynamicObject.getDynamicObjectCollection("sheetentry");
		// An empty sheet entry removes all sheet and cell mappings of the scheme, the same as the
		// clear-data path.
		if (CollectionUtils.isEmpty(sheetEntryCollection)) {
			DeleteServiceHelper.delete("bcm_issheetmapping",
					new QFilter[] { new QFilter("scheme", "=", schemeId) });
			DeleteServiceHelper.delete("bcm_iscellmappingdata",
					new QFilter[] { new QFilter("scheme", "=", schemeId) });
			return;
		}

		// The stored mappings are keyed by primary key, which is the same value the entry keeps in
		// sheetmappingid.
		Map<Object, DynamicObject> sheetMappingMap = BusinessDataServiceHelper.loadFromCache("bcm_issheetmapping",
				new QFilter[] { new QFilter("scheme", "=", schemeId) });

		ArrayList<DynamicObject> addList = new ArrayList<>(16);
		Set<Long> deleteIds = new HashSet<>(16);
		Set<Long> deleteMappingIds = new HashSet<>(16);
		for (DynamicObject entry : sheetEntryCollection) {
			Long id = entry.getLong("sheetmappingid");
			DynamicObject sheetEntity = sheetMappingMap.get(id);

			// An unknown non-zero id points to a mapping that no longer exists. It is queued so
			// that its cell mappings are also deleted.
			if (sheetEntity == null) {
				sheetEntity = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_issheetmapping"));
				if (id != 0L) {
					deleteMappingIds.add(id);
				}
			} else {
				// Matched mappings are removed from the map, so the ones left after the loop are
				// sheets that the entry no longer lists.
				sheetMappingMap.remove(id);
				// A null template id is treated as "" so that the comparison below does not throw.
				String templateId = entry.getString("template.id") == null ? "" : entry.getString("template.id");
				String templateIdDb = sheetEntity.getString("template.id") == null ? ""
						: sheetEntity.getString("template.id");
				//更新且模板变化或者Sheet名称时
				if (!templateId.equals(templateIdDb)
						|| !entry.get("sheetname").equals(sheetEntity.get("sheetname"))) {
					deleteIds.add(id);
				}
			}
			sheetEntity.set("seqnum", entry.getInt("seq"));
			sheetEntity.set("scheme", schemeId);
			sheetEntity.set("sheetname", entry.getString("sheetname"));
			sheetEntity.set("template", entry.get("template.id"));
			sheetEntity.set("isfloat", entry.get("template.templatetype"));
			// Every saved sheet is marked mapped and effective, whether or not it is new.
			sheetEntity.set("mappingstatus", '1');
			sheetEntity.set("effectstatus", '1');
			sheetEntity.set("floatmapping", entry.getString("floatmapping"));
			sheetEntity.set("mappingtype", entry.getString("sheetmappingtype"));
			sheetEntity.set("jqsheetname", entry.getString("jqsheetname"));
			sheetEntity.set("jqrange", entry.getString("jqrange"));
			sheetEntity.set("jqdbffile", entry.getString("jqdbffile"));
			sheetEntity.set("creator", RequestContext.get().getCurrUserId());
			addList.add(sheetEntity);
		}

		//删除的表
		sheetMappingMap.keySet().forEach(id -> deleteMappingIds.add(LongUtil.toLong(id)));
		if (CollectionUtils.isNotEmpty(deleteMappingIds)) {
			DeleteServiceHelper.delete("bcm_issheetmapping", new QFilter[] {
					new QFilter("id", "in", deleteMappingIds) });
		}

		if (CollectionUtils.isNotEmpty(addList)) {
			SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
		}

		// The cell mappings to delete are those of changed sheets together with those of removed
		// or stale sheet mappings.
		deleteIds.addAll(deleteMappingIds);

		if (CollectionUtils.isNotEmpty(deleteIds)) {
			DeleteServiceHelper.delete("bcm_iscellmappingdata",
					new QFilter[] { new QFilter("sheetmappingid", "in", deleteIds) });
		}
	}
}
