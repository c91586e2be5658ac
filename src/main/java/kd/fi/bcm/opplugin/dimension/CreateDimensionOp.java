/*
 * Operation plugin that creates or edits a custom dimension of a model. A validator first checks
 * the dimension's code, short code, name and extension property codes. beginOperationTransaction
 * then either seeds a new dimension or updates an existing one, and
 * afterExecuteOperationTransaction finishes the OLAP and change-time work. For a new dimension,
 * one member id is generated up front and passed to each seeding helper, so templates, settings
 * and mappings all point at the "None" member that preSetUserDefine later saves under that same
 * id. The three boolean fields carry decisions from beginOperationTransaction to
 * afterExecuteOperationTransaction, so both must run in that order on the same plugin instance.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

public class CreateDimensionOp extends AbstractBcmBaseOpServicePlugin {

    /**
     * Set in beginOperationTransaction when a bcm_dimension row with this id already exists; read
     * afterwards to decide whether the change time is updated.
     */
    private boolean isEdit = false;
    /**
     * True for a new dimension, or when the stored isexcdycompute flag differs from the submitted
     * one; afterExecuteOperationTransaction then sets or unsets dynamic computing in OLAP.
     */
    private boolean isDynamicCacPropChanged = false;

    /**
     * Becomes true only when an edited dimension switches isstage from false in the database to
     * true on the form; it triggers a lock scope push to OLAP after the operation.
     */
    private boolean isAddNewLockDimension = false;

    /**
     * Used with startsWithAny to reject any code or short code whose first character is a digit.
     */
    private static final String[] DIGITS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};


    /**
     * Registers the validator, so its checks run and can stop the operation before
     * beginOperationTransaction does any writes.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DimensionSubmitValidator());
    }

    /**
     * Checks each submitted dimension in a fixed order. On the first failure it adds one error and
     * returns from validate, so later checks and any further entities in the same batch are not
     * examined.
     */
    static class DimensionSubmitValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String newnumber = String.valueOf(dynamicObject.get("number"));// 新编码
                String newname = String.valueOf(dynamicObject.get("name"));// 新名称
                String shortnumber = String.valueOf(dynamicObject.get("shortnumber"));// 新简码
                long mid = dynamicObject.getLong("model.id");
                Long dimId = dynamicObject.getLong("id");
                String membermodel = String.valueOf(dynamicObject.get("membermodel"));
                if (StringUtils.isEmpty(newnumber.trim())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("编码不能为空。", "CreateDimensionOp_0", "fi-bcm-opplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(newname.trim())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("名称不能为空。", "CreateDimensionOp_1", "fi-bcm-opplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(shortnumber.trim())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("简码不能为空。", "CreateDimensionOp_2", "fi-bcm-opplugin", new Object[0]));
                    return;
                }
                // The code "xdm" is reserved in any letter case, so "XDM" or "Xdm" is refused as
                // well.
                if ("xdm".equalsIgnoreCase(newnumber)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("自定义维度编码不允许创建为“%s”。", "CreateDimensionOp_12", "fi-bcm-opplugin", new Object[0]), newnumber));
                    return;
                }
                if ("xdm".equalsIgnoreCase(shortnumber)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("自定义维度简码不允许创建为“%s”。", "CreateDimensionOp_13", "fi-bcm-opplugin", new Object[0]), shortnumber));
                    return;
                }
                // Only when the model has a bcm_dimension_ext row is the new code compared,
                // exactly and case-sensitively, with every number in bcm_structofextend for the
                // same model.
                QFilter qf = new QFilter("model", "=", mid);
                boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
                if(exists){
                    DynamicObjectCollection numbers = QueryServiceHelper.query("bcm_structofextend", "number", qf.toArray());
                    boolean flag = numbers.stream().anyMatch(x -> newnumber.equals(x.getString("number")));
                    if(flag){
                        addErrorMessage(dataEntity, ResManager.loadKDString("自定义维度编码与拓展维成员编码重复，请重新输入。", "CreateDimensionOp_14", "fi-bcm-opplugin", new Object[0]));
                        return;
                    }
                }
                // The lookahead bars a leading underscore, and the character class allows only
                // ASCII letters and digits. Together with the DIGITS check, "A1" passes while "1A"
                // and "A_1" both fail.
                String regEx = "^(?!_)[a-zA-Z0-9]+$";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(newnumber);
                Matcher matcher2 = pattern.matcher(shortnumber);
                // The empty branch is the success path: both the code and the short code must
                // avoid a leading digit and fully match the pattern, otherwise the shared error is
                // reported.
                if (!StringUtils.startsWithAny(newnumber, DIGITS)
                        && !StringUtils.startsWithAny(shortnumber, DIGITS)
                        && matcher.matches()
                        && matcher2.matches()) {
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("维度编码和简码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。", "CreateDimensionOp_3", "fi-bcm-opplugin", new Object[0]));
                    return;
                }
                // A dot anywhere in the code or short code is reported with the same message as
                // the pattern check.
                if (newnumber.contains(".") || shortnumber.contains(".")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("维度编码和简码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。", "CreateDimensionOp_3", "fi-bcm-opplugin", new Object[0]));
                    return;
                }

                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                StringBuilder sb = new StringBuilder();
                List<String> entryNumbers = new ArrayList<>(10);
                List<String> entryRepeatNums = new ArrayList<>(10);
                if (entryentity.size() > 0) {
                    // Extension property codes may also contain '-', '_' and '.', but the
                    // lookahead bars a leading underscore. The extra tests below reject a leading
                    // '.', a leading '-' and any "..". For example, "a.b" passes, while "a..b",
                    // ".a" and "-a" are collected as invalid.
                    Pattern patternCus = Pattern.compile("^(?!_)[-a-zA-Z0-9_.]+$");
                    for (DynamicObject entryDy : entryentity) {
                        String entrynumber = entryDy.getString("entrynumber");
                        Matcher matcherCus = patternCus.matcher(entrynumber);
                        // 自定义扩展属性只可包含半角数字、半角字母、半角小数点、半角横线和半角下划线，不可以下划线、小数点、横线开头，且不可包含连续的小数点
                        boolean flagCus = !matcherCus.matches() || entrynumber.contains("..") || entrynumber.startsWith(".") || entrynumber.startsWith("-");
                        if (flagCus) {
                            // All invalid codes are gathered with a trailing comma, so a single
                            // error can list every one of them.
                            sb.append(entrynumber).append(",");
                        }
                        // Duplicates here are case-sensitive and within the form only; each repeat
                        // after the first occurrence is recorded, so "a","a","a" is reported as
                        // "a,a".
                        if (entryNumbers.contains(entrynumber)) {
                            entryRepeatNums.add(entrynumber);
                        } else {
                            entryNumbers.add(entrynumber);
                        }
                    }
                }

                // Drops the final comma added by the loop above.
                if (sb.length() > 0) {
                    String msg = sb.substring(0, sb.length() - 1);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("自定义扩展属性%s的编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "CreateDimensionOp_17", "fi-bcm-opplugin", new Object[0]), msg));
                    return;
                }
                if (entryRepeatNums.size() > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("自定义扩展属性编码%s重复。", "CreateDimensionOp_18", "fi-bcm-opplugin", new Object[0]), String.join(",", entryRepeatNums)));
                    return;
                }

                // The new or edit branch is decided by whether the id already exists in
                // bcm_dimension, not by any form state.
                long dimid = dynamicObject.getLong("id");// 判断是否编辑维度
                boolean isEdit = QueryServiceHelper.exists("bcm_dimension", dimid);
                if (!isEdit) {// 新增： 检查数据中是否已存在相同编码,简码
                    // 编码同简码重复校验
                    if (checkNumAndShortNum(newnumber, mid)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前体系已存在相同简码或编码，请重新输入。", "CreateDimensionOp_4", "fi-bcm-opplugin", new Object[0]));
                        return;
                    }

                    // The name must not already be used, as an exact match, by another dimension
                    // of the same model.
                    if (checkName(newname, mid)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("该“名称”在当前体系已存在。", "CreateDimensionOp_5", "fi-bcm-opplugin", new Object[0]));
                        return;
                    }

                    // The short code goes through the same case-insensitive check against both
                    // codes and short codes, so a short code cannot reuse another dimension's
                    // code.
                    if (checkNumAndShortNum(shortnumber, mid)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前体系已存在相同简码或编码，请重新输入。", "CreateDimensionOp_6", "fi-bcm-opplugin", new Object[0]));
                        return;
                    }

                    // 维度编码不能是预置维度编码
                    if (!"Version".equalsIgnoreCase(newnumber)) {
                        if (DimTypesEnum.include(newnumber)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("不能新增预置维度。", "CreateDimensionOp_7", "fi-bcm-opplugin", new Object[0]));
                            return;
                        }
                    }
                } else {
                    Long id = dynamicObject.getLong("id");

                    String selectFields = "name";// 需要获取数据的字段
                    QFilter nameFilter = new QFilter("name", "=", newname);
                    QFilter modelFilter = new QFilter("model", "=", mid);
                    // Excludes the dimension's own row, so keeping the current name on edit is not
                    // reported as a clash.
                    QFilter idFilter = new QFilter("id", "!=", id);
                    QFilter[] filters = new QFilter[]{nameFilter, modelFilter, idFilter};
                    DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
                    boolean result = false;
                    if (dcs != null && dcs.size() > 0) {
                        // 存在name重复不能更改
                        result = true;
                    }

                    if (result) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("该“名称”在当前体系已存在。", "CreateDimensionOp_5", "fi-bcm-opplugin", new Object[0]));
                        return;
                    }
                    // On edit, the name must also not be taken by another member of this
                    // dimension, apart from the member that carries the dimension's own code.
                    boolean checkname = checkNameInMember(newname, membermodel, dimId, newnumber);
                    if (checkname) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("该\"名称\"在当前维度的成员中已存在。", "CreateDimensionOp_8", "fi-bcm-opplugin", new Object[0]));
                        return;
                    }
                }

                DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                // Gathers, in lower case, the codes of extension entries already saved (non-zero
                // id), so that new entries (id 0) can be compared with them ignoring case.
                List<String> entryNums = entryentitys.stream()
                        .filter(x -> x.getLong("id") != 0)
                        .map(y -> y.getString("entrynumber").toLowerCase(Locale.ENGLISH))
                        .collect(Collectors.toList());
                for (DynamicObject entry : entryentitys) {
                    String entrynumber = entry.getString("entrynumber");
                    // For example, an existing entry "Color" and a new row "color" produce an
                    // error that cites the new row's seq.
                    if (entry.getLong("id") == 0 && entryNums.contains(entrynumber.toLowerCase(Locale.ENGLISH))) {
                        String seq = entry.getString("seq");
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("序号为%1$s自定义扩展属性编码%2$s已存在，请修改后再次保存。", "CreateDimensionOp_16", "fi-bcm-opplugin", new Object[0]), seq, entrynumber));
                        return;
                    }
                }
            }
        }


        /**
         * Works in two queries on the member entity named by membermodel. It first finds the
         * member whose number equals the dimension code, then reports true when any other member
         * of the dimension has exactly the given name.
         */
        public boolean checkNameInMember(String name, String membermodel, Long dimId, String number) {
            boolean is = false;
            String selectFields = "id";// 需要获取数据的字段
            QFilter dimFilter = new QFilter("dimension", "=", dimId);
            QFilter numberFilter = new QFilter("number", "=", number);
            QFilter[] filters = new QFilter[]{dimFilter, numberFilter};
            DynamicObject doc = QueryServiceHelper.queryOne(membermodel, selectFields, filters);
            Long id = doc.getLong("id");
            selectFields = "id";// 需要获取数据的字段
            QFilter filter = new QFilter("name", "=", name);
            QFilter filter2 = new QFilter("dimension", "=", dimId);
            QFilter filter3 = new QFilter("id", "!=", id);
            filters = new QFilter[]{filter, filter2, filter3};
            DynamicObjectCollection dcs = QueryServiceHelper
                    .query("DimMetaUtil", membermodel, selectFields, filters, null);
            if (dcs != null && dcs.size() > 0) {
                // 存在name重复不能更改
                is = true;
            }
            return is;
        }

        /**
         * Exact-match name lookup among bcm_dimension rows of the given model.
         */
        public boolean checkName(String name, long modelid) {
            return checkInfoInModel("name", "name", name, "bcm_dimension", modelid);
        }

        /**
         * Returns true when at least one row of the given entity in the model has the filter field
         * equal to the value; selectField only affects what is fetched.
         */
        public boolean checkInfoInModel(String selectField, String filter, String filvalue, String form,
                                        long modelid) {
            QFilter fieldFilter = new QFilter(filter, "=", filvalue);
            QFilter modelFilter = new QFilter("model", "=", modelid);
            QFilter[] filters = new QFilter[]{fieldFilter, modelFilter};
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form, selectField, filters, null);
            boolean result = false;
            if (dcs != null && dcs.size() > 0) {
                // 存在name重复不能更改
                result = true;
            }
            return result;
        }

        /**
         * Collects the code and short code of every dimension in the model, plus those of one
         * bcm_dimension_ext row when one exists. It returns true on a case-insensitive match with
         * either; for example, an existing "Prod"/"PD" makes both "pd" and "PROD" return true.
         */
        public boolean checkNumAndShortNum(String newnumber, long modelid) {
            QFilter qf = new QFilter("model", "=", modelid);
            QFilter[] qfs = new QFilter[]{qf};
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", qfs);
            // queryOne adds at most a single extension row to the compared set.
            DynamicObject dcsExt = QueryServiceHelper.queryOne("bcm_dimension_ext", "number,shortnumber", qfs);
            if(Objects.nonNull(dcsExt)){
                dcs.add(dcsExt);
            }
            if (dcs == null || dcs.size() == 0) {
                return false;
            }

            // 立即输入的编码简码
            for (DynamicObject obj : dcs) {
                String number = obj.getString("number");
                String shortnumber = obj.getString("shortnumber");
                if (newnumber.equalsIgnoreCase(number) || newnumber.equalsIgnoreCase(shortnumber)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads only the first data entity, so one dimension is handled per operation. New dimensions
     * get their whole member, template and OLAP setup here, inside the transaction; edits update
     * the root member and caches.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 判断维度是否已存在（是否是编辑态）
        long dimId = e.getDataEntities()[0].getLong("id");
        String dimName = e.getDataEntities()[0].getString("name");
        DynamicObject existingBill = QueryServiceHelper.queryOne("bcm_dimension", "id,isstage,isexcdycompute", new QFilter("id", "=", dimId).toArray());
        isEdit = Objects.nonNull(existingBill);
        // Evaluated before existingBill is used, so a null existingBill is only read when isEdit
        // is true.
        isDynamicCacPropChanged  = ! isEdit || existingBill.getBoolean("isexcdycompute") != e.getDataEntities()[0].getBoolean("isexcdycompute");

        long modelId = e.getDataEntities()[0].getDynamicObject("model").getLong("id");
        String modelNum = e.getDataEntities()[0].getDynamicObject("model").getString("number");
        String newnumber = e.getDataEntities()[0].getString("number");// 新编码
        OrmLocaleValue newname = (OrmLocaleValue) e.getDataEntities()[0].get("name");// 新名称
        String shortnumber = e.getDataEntities()[0].getString("shortnumber");// 新简码
        String fieldmapped = e.getDataEntities()[0].getString("fieldmapped");
        String storetype = e.getDataEntities()[0].getString("storagetype");
        String membermodel = e.getDataEntities()[0].getString("membermodel");
        boolean opendimview = e.getDataEntities()[0].getBoolean("opendimview");

        if (!isEdit) {// 新增
            // This id is generated before any member row exists. Every helper below stores it, and
            // preSetUserDefine later saves the "None" tree member with exactly this id so those
            // references resolve.
            long memberId = GlobalIdUtil.genGlobalLongId();
            // 自动新增成员
            DimensionServiceHelper.afterCreateDim(modelId, dimId, memberId, true);
            // 检查模板及检查记录
            addDefineDimForCheck(modelId, e.getDataEntities()[0], memberId, fieldmapped);
            // 调整设置
            addDefineDimForIntraCheck(modelId, memberId, fieldmapped);
            // 抵销模板
            addDefineDimForInvelim(modelId, memberId, fieldmapped);
            // 抵销模板分录
            addDefineDimForInvSheetElim(modelId, memberId, fieldmapped);
            // 联动映射
            addLinkageMapping(modelId, memberId, fieldmapped, dimName, newname.getLocaleValue());
            // 新增默认检查公式
            DimensionServiceHelper.addChkFormula(modelId, shortnumber, shortnumber + "None");
            // 新增默认抵销公式
            DimensionServiceHelper.addInvFormula(modelId, shortnumber, shortnumber + "None");
            // 调账规则维度替换
            AdjustmentServiceHelper.updateAdjust2AddDim(modelId, dimId, fieldmapped, memberId, membermodel);
            // Stays 0 when the dimension view is off, so the "None" member is saved with no view
            // scheme.
            long cslId = 0L;
            if(opendimview){
                //默认视图方案
                cslId = preSetDefaultScheme(e.getDataEntities()[0]);
            }

            // 自定义数据新增
            preSetUserDefine(modelId, dimId, newname, newnumber, shortnumber, modelNum, storetype, memberId, cslId, opendimview);

        } else {// 编辑

           // The dimension id is resolved from the code within the model, and its level-1 member
           // in membermodel is the root. id stays an empty string when no such member is found.
           Long dimensionId = LongUtil.toLong(QueryDimensionServiceHelper.getDimIdByNumber(newnumber,String.valueOf(modelId)));

            QFilter dimFilter = new QFilter("dimension", "=", dimensionId);
            QFilter levelFilter = new QFilter("level", "=", 1);
            QFilter[] filters = new QFilter[]{dimFilter, levelFilter};
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil",membermodel, "id", filters, null);
            String id = "";
            if(dcs != null && dcs.size() > 0) {
                id=String.valueOf(dcs.get(0).get("id"));
            }

            // The empty object is made only to obtain the member entity type needed by loadSingle.
            DynamicObject emptyMember = BusinessDataServiceHelper.newDynamicObject(membermodel);

            DynamicObject rootMember = BusinessDataServiceHelper.loadSingle(id, emptyMember.getDynamicObjectType());
            // The root member mirrors the dimension's name and storage type; OLAP is then told of
            // the new storage type for the member named by the dimension code.
            rootMember.set("name", newname);// 设置维度名称
            rootMember.set("storagetype", storetype);// 设置存储类型
            rootMember.set("modifytime", TimeServiceHelper.now());
            rootMember.set("modifier", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[]{rootMember});
            OlapServiceHelper.alterMemberStorageType(modelNum,newnumber, newnumber, storetype);

            long cslId = 0L;
            // On edit, a default view scheme is created only when none with the
            // "Default<code>Scheme" number exists yet and the member model is not the entity tree.
            // Existing members are then reassigned to it.
            if (opendimview && !"bcm_entitymembertree".equalsIgnoreCase(membermodel)) {
                //默认视图方案
                String cslNum = "Default" + e.getDataEntities()[0].getString("number") + "Scheme";
                QFilter qf = new QFilter("dimension", "=", dimensionId);
                qf.and("number", "=", cslNum);
                boolean exists = QueryServiceHelper.exists("bcm_cslscheme", qf.toArray());
                if(!exists){
                    cslId = preSetDefaultScheme(e.getDataEntities()[0]);
                    refreshSchemePros(modelId, dimensionId, membermodel, cslId);
                }
            }

            // Clears the member cache through a message and drops the cached dimension entry for
            // this id, so later reads see the edited values.
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum,membermodel);

            //更新缓存
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getDimensionDynById-"+dimId);

            // Only a change of isstage from false in the database to true on the form schedules
            // the lock scope refresh; turning it off does nothing here.
            boolean isStageNow = e.getDataEntities()[0].getBoolean("isstage");
            if( isStageNow ){
                boolean isStageInDb= existingBill.getBoolean("isstage");
                if( !isStageInDb ){
                    isAddNewLockDimension = true;
                }
            }
        }



    }


    /**
     * Runs after the transaction and relies on the fields set in beginOperationTransaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject dataEntity = e.getDataEntities()[0];
        long modelId = dataEntity.getDynamicObject("model").getLong("id");
        long dimId = dataEntity.getLong("id");
        // The dimension is registered for dynamic computing in OLAP when the flag is on, and
        // removed when it is off. For a new dimension this always runs because
        // isDynamicCacPropChanged is true.
        if(isDynamicCacPropChanged){
            String modelNumber = e.getDataEntities()[0].getDynamicObject("model").getString("number");
            if( e.getDataEntities()[0].getBoolean("isexcdycompute")){
                DynamicOlapHelper.setDynamicDim(modelId, modelNumber,  e.getDataEntities()[0].getString("number") );
            } else {
                DynamicOlapHelper.unSetDynamicDim(modelId, modelNumber,  e.getDataEntities()[0].getString("number")  );
            }
        }

        if(isAddNewLockDimension){
            LockScopeServiceHelper.updateLockScopeToOlap(modelId);
        }
        // Only newly created dimensions record a change time here.
        if (!isEdit) {
            DimMemberSortUtil.upadteDimChangeTime(modelId,0L,dimId,"changetime");
        }
    }



    /**
     * 抵销模板分录设置新成员
     *
     * @param modelId    体系ID
     * @param memberId 新成员
     */
    private void addDefineDimForInvelim(long modelId, long memberId, String fieldmapped) {
        // Every bcm_invelimtemplate of the model has each invelimtplentry row pointed at the new
        // member.
        QFilter fmodelid = new QFilter("model", "=", modelId);
        DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_invelimtemplate", "id", new QFilter[]{fmodelid});
        List<Long> invelimtmplIds = new ArrayList<>();
        for (DynamicObject dy : dycoll) {
            invelimtmplIds.add(dy.getLong("id"));
        }
        // The digits after the first three characters of fieldmapped give the slot; for example, a
        // fieldmapped ending in "4" after a three-character prefix writes field "userdefine4".
        int index = Integer.parseInt(fieldmapped.substring(3));
        if (invelimtmplIds.size() > 0) {
            DynamicObject[] result = BusinessDataServiceHelper
                    .load(invelimtmplIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate").getDynamicObjectType());
            String key = "userdefine" + index;
            for (DynamicObject obj : result) {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("invelimtplentry");
                for (DynamicObject entry : entryColl) {
                    entry.set(key, memberId);
                }
            }
            SaveServiceHelper.save(result);
        }
    }

    /**
     * Follows the same steps as addDefineDimForInvelim, but on bcm_invsheetttplentrys records and
     * their invelimtplentry rows.
     */
    private void addDefineDimForInvSheetElim(long modelId, long memberId, String fieldmapped) {
        QFilter fmodelid = new QFilter("model", "=", modelId);
        DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_invsheetttplentrys", "id", new QFilter[]{fmodelid});
        List<Long> invelimtmplIds = new ArrayList<>();
        for (DynamicObject dy : dycoll) {
            invelimtmplIds.add(dy.getLong("id"));
        }
        int index = Integer.parseInt(fieldmapped.substring(3));
        if (invelimtmplIds.size() > 0) {
            DynamicObject[] result = BusinessDataServiceHelper
                    .load(invelimtmplIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys").getDynamicObjectType());
            String key = "userdefine" + index;
            for (DynamicObject obj : result) {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("invelimtplentry");
                for (DynamicObject entry : entryColl) {
                    entry.set(key, memberId);
                }
            }
            SaveServiceHelper.save(result);
        }
    }

    /**
     * 检查模板及检查记录设置新成员
     *
     * @param modelId    体系ID
     * @param dim        维度
     * @param memberId 新成员
     * @param fieldmapped 映射字段
     */
    private void addDefineDimForCheck(long modelId, DynamicObject dim, long memberId, String fieldmapped) {
        // Updates check templates and then check records of the model so that both refer to the
        // new member.
        QFilter fmodelid = new QFilter("model", "=", modelId);
        DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_checktmpl", "id", new QFilter[]{fmodelid});
        List<Long> checktmplIds = new ArrayList<>();
        for (DynamicObject dy : dycoll) {
            checktmplIds.add(dy.getLong("id"));
        }
        int index = Integer.parseInt(fieldmapped.substring(3));
        if (checktmplIds.size() > 0) {
            DynamicObject[] result = BusinessDataServiceHelper
                    .load(checktmplIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl").getDynamicObjectType());
            // The preset field lists are zero-based, so slot 4 reads element 3.
            String key = CheckConstant.PRESET_DIMFIELDS.get(index - 1);
            String elimKey = CheckConstant.PRESET_ELIM_DIMFIELDS.get(index - 1);
            for (DynamicObject obj : result) {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
                // 范围分录的类型
                DynamicObjectType type = entryColl.get(0).getDynamicObjectCollection("detailscope")
                        .getDynamicObjectType();
                DynamicObjectType elimType = entryColl.get(0).getDynamicObjectCollection("elimdetailscope")
                        .getDynamicObjectType();
                // Each entry gains one ordinary scope row and one elimination scope row for the
                // new member.
                for (DynamicObject entry : entryColl) {
                    setDetailScopeByKey(memberId, false, key, dim, entry, type);
                    setDetailScopeByKey(memberId, true, elimKey, dim, entry, elimType);
                }
            }
            SaveServiceHelper.save(result);
        }

        // 修改检查记录数据
        DynamicObjectCollection recordColl = QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[]{fmodelid});
        List<Long> recordIds = new ArrayList<>();
        for (DynamicObject dd : recordColl) {
            recordIds.add(dd.getLong("id"));
        }
        // The select list loads only entrydim1 to entrydim6 of each record entry; the slot from
        // fieldmapped picks which one is set to the new member.
        QFilter recordFilters = new QFilter("id", "in", recordIds);
        DynamicObject[] recordObjs = BusinessDataServiceHelper
                .load("bcm_checkrecord",
                        "id,entryentity,entryentity.entrydim1,entryentity.entrydim2,entryentity.entrydim3,entryentity.entrydim4,entryentity.entrydim5,entryentity.entrydim6",
                        new QFilter[]{recordFilters});
        for (DynamicObject obj : recordObjs) {
            DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                entry.set("entrydim" + index, memberId);
            }
        }
        SaveServiceHelper.save(recordObjs);
    }

    /**
     * 调整设置分录设置新成员
     *
     * @param modelId    体系ID
     * @param memberId 预置维度成员
     * @param fieldmapped 映射字段
     */
    private void addDefineDimForIntraCheck(long modelId, long memberId, String fieldmapped) {
        // For every bcm_adjsetting of the model, each entry's preset field gets the user-defined
        // member tree as its class type and the new member as its value.
        QFilter fmodelid = new QFilter("model", "=", modelId);
        DynamicObjectCollection dycoll = QueryServiceHelper.query("bcm_adjsetting", "id", new QFilter[]{fmodelid});
        List<Long> adjSettingIds = new ArrayList<>();
        for (DynamicObject dy : dycoll) {
            adjSettingIds.add(dy.getLong("id"));
        }
        int index = Integer.parseInt(fieldmapped.substring(3));
        if (adjSettingIds.size() > 0) {
            DynamicObject[] result = BusinessDataServiceHelper
                    .load(adjSettingIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting").getDynamicObjectType());
            // 预置字段的key
            String key = CheckConstant.PRESET_DIMFIELDS.get(index - 1);
            for (DynamicObject obj : result) {
                DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryColl) {
                    entry.set(key + "classtype", "bcm_userdefinedmembertree");
                    entry.set(key + "dyn", memberId);
                }
            }
            SaveServiceHelper.save(result);
        }
    }

    /**
     * Appends one scope row to an entry's ordinary or elimination scope collection. isElim selects
     * both the collection and the "elim" prefix on the row's field names.
     */
    private void setDetailScopeByKey(long memberId, boolean isElim, String key, DynamicObject dimension, DynamicObject entry,
                                     DynamicObjectType type) {
        String preKey = isElim ? "elim" : "";
        String dyCtrl = isElim ? "elimdetailscope" : "detailscope";
        DynamicObjectCollection coll = entry.getDynamicObjectCollection(dyCtrl);
        // A missing or empty collection is replaced by a new one before the row is added.
        if ((coll == null) || (coll.size() == 0)) {
            coll = new DynamicObjectCollection();
        }
        DynamicObject dy = new DynamicObject(type);
        dy.set(preKey + "dimension", dimension);
        dy.set(preKey + "sign", key);
        dy.set(preKey + "memberid", memberId);
        // The new row is added with scope RangeEnum.VALUE_10.
        dy.set(preKey + "scope", RangeEnum.VALUE_10.getValue());
        coll.add(dy);
        entry.set(dyCtrl, coll);
    }

    /**
     * 联动映射增加维度成员
     *
     * @param modelId    体系ID
     * @param memberId 新成员
     * @param fieldmapped 映射字段
     */
    private void addLinkageMapping(long modelId, long memberId, String fieldmapped, String dimName, String newname) {
        // Sets slot userdefined<index> in every linkage mapping entry of the model to the new
        // member, and appends the dimension label to the entry's display text.
        int index = Integer.parseInt(fieldmapped.substring(3));
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] linkagemappings = BusinessDataServiceHelper
                .load("bcm_linkagemapping", "id, entryentity.userdefined" + index + ", entryentity.dimshow", new QFilter[]{filter});
        for (int i = 0; i < linkagemappings.length; i++) {
            DynamicObjectCollection dycol = linkagemappings[i].getDynamicObjectCollection("entryentity");
            dycol.forEach(dy -> {
                // 设置维度成员
                dy.set("userdefined" + index, memberId);
                // 设置维度字段控件显示:【维度名称！不区分维度名称】
                String dimshow = dy.getString("dimshow");
                // For example, dimName "Product" and newname "Product" append "【Product！" + the
                // localized "不区分" text + "Product】 ", trailing space included.
                dy.set("dimshow",
                        dimshow.concat("【").concat(dimName).concat("！").concat(
                                ResManager.loadKDString("不区分", "CreateDimensionOp_15", "fi-bcm-opplugin", new Object[0])).concat(newname).concat("】 "));
            });
        }
        SaveServiceHelper.save(linkagemappings);
    }

    /**
     * 自定义数据新增
     *
     * @param modelId         体系ID
     * @param dimensionID 维度id
     * @param name            维度名称
     * @param number          维度编码
     * @param storetype       存储类型
     */
    private void preSetUserDefine(long modelId, long dimensionID, OrmLocaleValue name, String number, String shortNumber,
                                  String modelNum, String storetype, long memberId, long cslId, boolean opendimview) {

        // The model and dimension objects are fresh objects with only their ids set, and serve as
        // references for the rows saved below.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        DimensionServiceHelper.initDimensionDyObject(model);
        model.set("id", modelId);

        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        DimensionServiceHelper.initDimensionDyObject(dimension);
        dimension.set("model", model);
        dimension.set("id", dimensionID);

        // The member named by the dimension code is saved first; the level-1 tree row below points
        // at it and becomes the dimension's root.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(entity);
        entity.set("number", number);
        entity.set("name", name);
        entity.set("model", model);
        entity.set("dimension", dimension);
        BusinessDataWriter.save(entity.getDynamicObjectType(), new Object[]{entity});

        DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
        DimensionServiceHelper.initDimensionDyObject(entityTree);
        entityTree.set("model", model);
        entityTree.set("dimension", dimension);
        entityTree.set("level", 1);
        entityTree.set("member", entity);
        entityTree.set("storagetype", storetype);
        entityTree.set("isleaf", false);
        entityTree.set("longnumber", number);
        entityTree.set("number", number);
        entityTree.set("name", name);
        entityTree.set("issysmember", 1);
        entityTree.set("dseq", 1);
        entityTree.set("datatype", DataTypeEnum.DEFAULT.index);
        BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[]{entityTree});

        // The "None" member uses the short code plus "None"; with code "Prod" and short code "PD"
        // it is "PDNone".
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
        none.set("number", shortNumber + "None");

        // Fills the "%s" of each language text with the dimension name in that language, falling
        // back to the short code when that language has no name.
        LocaleString nameLs = ResManager.getLocaleString("不区分%s", "CreateDimensionOp_9", "fi-bcm-opplugin");
        Iterator<String> iterator = nameLs.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            String nameStr = (name.get(next) == null) ? shortNumber : name.get(next);
            nameLs.put(next, String.format(nameLs.get(next), nameStr));
        }
        none.set("name", nameLs);
        none.set("model", model);
        none.set("dimension", dimension);
        BusinessDataWriter.save(none.getDynamicObjectType(), new Object[]{none});

        // The level-2 leaf under the root gets long number "Prod!PDNone" for the example above, is
        // unshared, and has aggoprt "1".
        DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
        DimensionServiceHelper.initDimensionDyObject(noneTree);
        noneTree.set("model", model);
        noneTree.set("dimension", dimension);
        noneTree.set("level", 2);
        noneTree.set("member", none);
        noneTree.set("parent", entityTree);
        noneTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        noneTree.set("datatype", "0");
        noneTree.set("aggoprt", "1");
        noneTree.set("isleaf", true);
        noneTree.set("longnumber", number + '!' + shortNumber + "None");
        noneTree.set("number", shortNumber + "None");
        noneTree.set("name", nameLs);
        noneTree.set("issysmember", 1);
        noneTree.set("dseq", 1);
        // Reuses the id generated in beginOperationTransaction, which the templates, settings,
        // mappings and formulas already point at.
        noneTree.set("id", memberId);//前面已将成员ID生成出来
        noneTree.set("cslscheme", cslId);
        noneTree.set("belongscheme", cslId);
        BusinessDataWriter.save(noneTree.getDynamicObjectType(), new Object[]{noneTree});

        // With the view on, the "None" member is also saved as the root member of the view scheme
        // whose id is cslId.
        if(opendimview) {
            DimensionUtils.saveCslRootMember(Collections.singletonList(noneTree), modelId, dimensionID, cslId, 1, "1");
        }
        // The OLAP dimension schemes and the member named by the code are created last, after all
        // member rows are written.
        OlapServiceHelper.createDimensionSchemes(modelNum,number, shortNumber);
        OlapServiceHelper.createMember(modelNum, number,number);
    }


    /**
     * 生成视图方案
     *
     * @param dimDy 维度
     * @return 默认视图方案id
     */
    private long preSetDefaultScheme(DynamicObject dimDy) {
        // Creates, or reuses, a two-level view scheme for the dimension and returns the id of its
        // default scheme.
        long id = dimDy.getLong("id");
        long modelId = dimDy.getDynamicObject("model").getLong("id");
        long currUserId = RequestContext.get().getCurrUserId();

        String cslNum = "Default" + dimDy.getString("number") + "Scheme";
        QFilter qf = new QFilter("dimension", "=", id);
        qf.and("number", "=", cslNum);
        // An existing "Default<code>Scheme" for this dimension is returned as is, so repeated
        // calls do not create duplicates.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        // The root category is saved first because the default scheme needs its saved id as
        // parent.
        DynamicObject cslDyRoot = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        cslDyRoot.set("number", "root" + dimDy.getString("number"));
        cslDyRoot.set("nodetype", "0");
        cslDyRoot.set("isenable", "1");
        cslDyRoot.set("level", "0");
        cslDyRoot.set("isleaf", "0");
        cslDyRoot.set("name", ResManager
                .loadKDString("%s视图分类", "CreateDimensionOp_20", "fi-bcm-opplugin", new Object[]{dimDy.getString("name")}));
        cslDyRoot.set("longnumber", "root" + dimDy.getString("number"));
        cslDyRoot.set("model", modelId);
        cslDyRoot.set("parent", 0);
        cslDyRoot.set("creater", currUserId);
        cslDyRoot.set("modifier", currUserId);
        Date now = TimeServiceHelper.now();
        cslDyRoot.set("createdate", now);
        cslDyRoot.set("modifytime", now);
        cslDyRoot.set("islegalorgview", "0");
        cslDyRoot.set("scope", "0");
        cslDyRoot.set("dimension", id);

        Object[] rootSave = SaveServiceHelper.save(new DynamicObject[]{cslDyRoot});
        if (rootSave != null && rootSave.length > 0) {
            DynamicObject cslDy = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
            String number = "Default" + dimDy.getString("number") + "Scheme";
            cslDy.set("number", number);
            cslDy.set("nodetype", "1");
            cslDy.set("isenable", "1");
            cslDy.set("level", "1");
            cslDy.set("isleaf", "1");
            cslDy.set("name", ResManager
                    .loadKDString("默认%s视图", "CreateDimensionOp_21", "fi-bcm-opplugin", new Object[]{dimDy.getString("name")}));
            // For code "Prod" this gives number "DefaultProdScheme" under root "rootProd", with
            // long number "rootProd.DefaultProdScheme".
            cslDy.set("longnumber", "root" + dimDy.getString("number") + "." + number);
            cslDy.set("model", modelId);
            cslDy.set("parent", ((DynamicObject) rootSave[0]).getLong("id"));
            cslDy.set("creater", currUserId);
            cslDy.set("modifier", currUserId);
            cslDy.set("createdate", now);
            cslDy.set("modifytime", now);
            cslDy.set("islegalorgview", "0");
            cslDy.set("scope", "2");
            cslDy.set("dimension", id);
            Object[] cslDySave = SaveServiceHelper.save(new DynamicObject[]{cslDy});
            return ((DynamicObject) cslDySave[0]).getLong("id");
        }
        // Reached only when saving the root returned nothing; callers then use 0 as the scheme id.
        return 0L;

    }

    /**刷新一级以外成员的视图相关属性**/
    private void refreshSchemePros(long modelId, long dimensionId,String membermodel, long cslId){
        // Points every member of the dimension except level 1 at the view scheme; members are
        // loaded sorted by level.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension","=",dimensionId);
        qf.and("level","!=",1);
        DynamicObject[] datas = BusinessDataServiceHelper.load(membermodel, "id, cslscheme, level, belongscheme", qf.toArray(), "level");
        if(datas!=null && datas.length > 0){
            for (DynamicObject dy : datas) {
                dy.set("cslscheme", cslId);
                dy.set("belongscheme", cslId);
            }
            SaveServiceHelper.save(datas);
            //二级成员作为视图根成员保存
            List<DynamicObject> secondsDatas = Arrays.stream(datas).filter(x -> x.getInt("level") == 2).collect(Collectors.toList());
            DimensionUtils.saveCslRootMember(secondsDatas, modelId, dimensionId,cslId, 1, "1");
        }
    }


}
