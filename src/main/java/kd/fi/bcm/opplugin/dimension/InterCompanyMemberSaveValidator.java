/*
 * Extends the base member validation for inter-company members with a check of their forbidden
 * records when model parameter CM060 is on. checkContinuity reads each record's start date, end
 * date and type, sorts them by start, and applies one of two rule sets. Which set applies depends
 * on whether a bcm_icmembertree row with the same model and number and storagetype "3" exists. Any
 * message it returns is added as an error on the first data entity only.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.DateUtils;

public class InterCompanyMemberSaveValidator extends DimensionMemberSaveValidator {

    @Override
    public void validate() {
        super.validate();
        // Only the first data entity is checked.
        DynamicObject dataEntity = getDataEntities()[0].getDataEntity();
        if (ConfigServiceHelper.getBoolParam(dataEntity.getLong("model.id"), "CM060")) {
            String msg = checkContinuity(dataEntity);
            if (msg != null) {
                this.addErrorMessage(this.getDataEntities()[0], msg);
            }
        }
    }

    /**
     * Returns a localized message for the first rule broken, or null when the records pass.
     */
    private String checkContinuity(DynamicObject member){
        long modelId = member.getLong("model.id");
        QFilter filter = new QFilter("model", "=", member.getLong("model.id"));
        filter.and("number", "=", member.getString("number"));
        filter.and("storagetype", "=", "3");
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM060")) {
            return null;
        }
        List<Tuple<Date,Date,String>> tupleList = new ArrayList<>(16);
        member.getDynamicObjectCollection("forbiddenrecords").forEach(row -> tupleList.add(new Tuple<>(row.getDate("forbiddeneffdate"), row.getDate("forbiddenexpdate"),row.getString("forbiddentype"))));
        // isVersion decides both the empty-list rule and which rule set applies below.
        boolean isVersion = QueryServiceHelper.exists("bcm_icmembertree", filter.toArray());
        // With a matching tree row, an empty list is an error; without one, an empty list is
        // accepted.
        if (isVersion && tupleList.size() == 0) {
            return ResManager.loadKDString("请至少配置一条禁用记录。", "InterCompanyMemberSaveValidator_1", "fi-bcm-opplugin", new Object[0]);
        }
        if (!isVersion && tupleList.size() == 0) {
            return null;
        }
        // Null start dates are rejected before sorting, since the comparator would throw on a null
        // key.
        if (tupleList.stream().anyMatch(x -> x.p1 == null)) {
            return ResManager.loadKDString("禁用记录的开始日期不能为空。", "InterCompanyMemberSaveValidator_5", "fi-bcm-opplugin", new Object[0]);
        }

        tupleList.sort(Comparator.comparing(p -> p.p1));
        Tuple<Date, Date, String> first = tupleList.get(0);
        // Same query as isVersion; this branch runs when no matching row exists.
        if (!QueryServiceHelper.exists("bcm_icmembertree", filter.toArray())) {
            // Each later record is compared with the earliest one, not with its predecessor. It
            // fails if the earliest is open-ended, if it starts before the earliest ends, or if
            // DateUtils.isNearMonth reports the two dates as near.
            for (int i = 1; i < tupleList.size(); i++) {
                Tuple<Date, Date, String> current = tupleList.get(i);
                if (first.p2 == null || current.p1.compareTo(first.p2) < 0 || DateUtils.isNearMonth(first.p2,current.p1)) {
                    return ResManager.loadKDString("相同禁用节点不能出现重叠日期或者冗余。", "InterCompanyMemberSaveValidator_3", "fi-bcm-opplugin", new Object[0]);
                }
            }
        } else {
            // In this branch the earliest record must start no later than the model's begin date.
            Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);
            if (first.p1.after(modelBeginDate)) {
                return ResManager.loadKDString("禁用记录最早开始日期不能晚于体系的起始日期。", "InterCompanyMemberSaveValidator_2", "fi-bcm-opplugin", new Object[0]);
            }
            // end holds the previous record's end date; nullFlag collects the types of open-ended
            // records seen so far.
            Date end = first.p2;
            Set<String> nullFlag = new HashSet<>(16);
            if (first.p2 == null) {
                nullFlag.add(first.p3);
            }
            for (int i = 1; i < tupleList.size(); i++) {
                Tuple<Date, Date, String> current = tupleList.get(i);
                // Adjacent records must differ in type, and no record may follow an open-ended one
                // of its type; types A then A in a row fail here.
                if (tupleList.get(i - 1).p3.equals(current.p3) || nullFlag.contains(current.p3)) {
                    return ResManager.loadKDString("相同禁用节点不能出现重叠日期或者冗余。", "InterCompanyMemberSaveValidator_3", "fi-bcm-opplugin", new Object[0]);
                }
                // A record starting later than DateUtils.getNextDay(end, 1) leaves a gap; when the
                // previous record was open-ended, end is null and this check is skipped.
                if (end != null && current.p1.compareTo(DateUtils.getNextDay(end, 1)) > 0) {
                    return ResManager.loadKDString("禁用记录日期之间不能出现断层。", "InterCompanyMemberSaveValidator_0", "fi-bcm-opplugin", new Object[0]);
                }
                if (current.p2 == null && !nullFlag.add(current.p3)) {
                    return ResManager.loadKDString("禁用记录日期不连续。", "InterCompanyMemberSaveValidator_4", "fi-bcm-opplugin", new Object[0]);
                } else {
                    // end follows each record in turn, becoming null for an open-ended one, whose
                    // type has just joined nullFlag.
                    end = current.p2;
                }
            }
            // The latest record must be open-ended: records A then B pass this test when B has no
            // end date, and giving B an end date fails here.
            if (end != null) {
                return ResManager.loadKDString("禁用记录日期不连续。", "InterCompanyMemberSaveValidator_4", "fi-bcm-opplugin", new Object[0]);
            }

        }
        return null;
    }

}
