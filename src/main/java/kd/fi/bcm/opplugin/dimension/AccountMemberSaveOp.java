/*
 * Saves account dimension members with extra work around the core save. Before the operation
 * transaction, each account's linked structure record is created or reloaded, given the account's
 * isaccountoffset flag and saved. A custom rate account added at level or as a child may then get
 * a matching BOY sibling through newFYAccount, which also shifts sibling order and creates the
 * OLAP member. Inside the transaction, add and edit actions sync the account's scale setting into
 * bcm_accountscale through saveCurrencyScale. Validation goes to AccountMemberSaveValidator.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.Date;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class AccountMemberSaveOp extends DimensionMemberSaveOp {
    /**
     * Number prefix of the BOY members that newFYAccount clones; a sequence number is appended, as
     * in BOYUserdefinedRate2.
     */
    private static final String BOYUserdefinedRate = "BOYUserdefinedRate";
    /**
     * Marker searched for in account numbers. Since BOYUserdefinedRate contains it too, a BOY
     * number such as BOYUserdefinedRate2 leaves "BOY2" after removal and fails the digits test, so
     * BOY members never produce further BOY members.
     */
    private static final String UserdefinedRate = "UserdefinedRate";
    /**
     * Field names on bcm_accountscale rows, which are keyed by model and account number.
     */
    private static final String ACCOUNTNUMBER = "accountnumber";
    private static final String SCALE = "scale";
    /**
     * Field on the account whose value saveCurrencyScale copies into SCALE; when it is null, an
     * existing scale row is deleted.
     */
    private static final String ACCOUNTSCALE = "accountscale";
    //模型
    private static final String MODEL = "model";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AccountMemberSaveValidator());
    }

    /**
     * Work here happens before beginOperationTransaction, so the structure save and any BOY
     * creation come before the scale sync.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dy : dys) {
            SaveDimMemberHelper.saveLog(dy);
            // The structure record is saved whether it is new or existing, so each processed
            // account ends up referencing one that carries its current isaccountoffset value.
            DynamicObject part = dy.getDynamicObject("accountpart");
            if (part == null) {
                part = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
            } else {
                // An existing reference is reloaded in full by id, so the save below writes the
                // complete stored record with only the flag changed.
                part = BusinessDataServiceHelper.loadSingle(part.getLong("id"), part.getDynamicObjectType());
            }
            part.set("isaccountoffset", dy.getBoolean("isaccountoffset"));
            // save returns the persisted objects; element 0 replaces the local one so the account
            // references the saved record.
            part = (DynamicObject) SaveServiceHelper.save(part.getDataEntityType(), new DynamicObject[]{part})[0];
            dy.set("accountpart", part);

            //新增自定义BOY会计科目
            String number = dy.getString("number");
            // addtext names the UI action behind the save; the same value also decides whether
            // saveCurrencyScale runs.
            String actionName = dy.getString("addtext");
            // Only add-level and add-child actions create a BOY sibling. The text left after
            // removing "UserdefinedRate" is the sequence, e.g. "UserdefinedRate3" gives 3 and a
            // bare "UserdefinedRate" gives 2. Leftover text that is not digits creates none.
            if (number.contains(UserdefinedRate) && number.replace(UserdefinedRate, "").matches("\\d*") && ("baritemaddlevel".equals(actionName) || "baritemaddsub".equals(actionName))) {
                String replace = number.replace(UserdefinedRate, "");
                int seq = 2;
                // Example: "UserdefinedRate12" leaves "12" and gives seq 12; a digit string beyond
                // int range makes parseInt throw.
                if (StringUtils.isNotEmpty(replace)) {
                    seq = Integer.parseInt(replace);
                }
                // Inserting the BOY member shifts later siblings' dseq by one, so this account's
                // in-memory dseq is moved by one as well when it was inserted.
                if (newFYAccount(seq, dy)) {
                    dy.set("dseq", dy.getInt("dseq") + 1);
                }

            }

        }
    }

    /**
     * Clones the previous BOY member into the next one. For seq 3 it copies BOYUserdefinedRate2
     * into BOYUserdefinedRate3; for seq 1 the source is plain BOYUserdefinedRate. If the source
     * does not exist in the model, nothing is created. Gives whether the BOY member was saved.
     */
    private boolean newFYAccount(Integer seq, DynamicObject account) {
        // Example: seq 2, from a bare UserdefinedRate, gives number BOYUserdefinedRate2, cloned
        // from BOYUserdefinedRate1.
        String number = BOYUserdefinedRate + seq;

        DynamicObject model = account.getDynamicObject("model");
        String sourceNumber = seq == 1 ? BOYUserdefinedRate : BOYUserdefinedRate + (seq - 1);
        QFilter filter = QFilter.of("model = ? and number = ?", model.getLong("id"), sourceNumber);
        // Only the id is read here to test whether the source exists; the full record is loaded
        // next for cloning.
        DynamicObject sourceRow = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", "id", filter.toArray());
        if (sourceRow != null) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceRow.get("id"), "bcm_accountmembertree");

            // Fields not overwritten below, such as model and dimension, come from the source
            // through the clone and are reused for the member record.
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject newdy = (DynamicObject) cloneUtils.clone(source.getDataEntityType(), source);
            newdy.set("number", number);
            // The localized name template takes the sequence, so seq 3 fills %s with 3.
            String name = String.format(ResManager.loadKDString("年初自定义汇率%s", "AccountMemberSaveOp_0", "fi-bcm-opplugin", new Object[0]), seq);
            newdy.set("name", name);
            // A fresh id makes the clone save as a new row rather than overwrite the source.
            newdy.set("id", GlobalIdUtil.genGlobalLongId());
            newdy.set("creator", RequestContext.get().getUserId());
            newdy.set("createtime", new Date());
            newdy.set("modifier", RequestContext.get().getUserId());
            newdy.set("modifytime", new Date());
            // The clone is marked as a non-system member even if its source is one.
            newdy.set("issysmember", Boolean.FALSE);
            // The new node sits directly after the source among its parent's children; the sibling
            // shift below frees that slot.
            newdy.set("dseq", source.getInt("dseq") + 1);
            // Paths are rebuilt from the source's parent: longnumber joins with "!" and fullname
            // with ".", so parent longnumber P gives P!BOYUserdefinedRate2.
            newdy.set("longnumber", source.getDynamicObject("parent").getString("longnumber") + "!" + number);
            newdy.set("fullname", source.getDynamicObject("parent").getString("fullname") + "." + name);
            newdy.set("simplename", name);
            newdy.set("parent_id", source.getDynamicObject("parent").getPkValue());
            SysDimensionEnum dimension = SysDimensionEnum.Account;
            String memberModel = dimension.getMemberMemberModel();
            // A separate record of the Account member entity shares the tree node's model,
            // dimension, number and names and is linked to the node through its member field.
            DynamicObject memberDyn = BusinessDataServiceHelper.newDynamicObject(memberModel);
            memberDyn.set("id", GlobalIdUtil.genGlobalLongId());
            memberDyn.set("model", newdy.get(MODEL));
            memberDyn.set("dimension", newdy.get("dimension"));
            memberDyn.set("number", newdy.get("number"));
            memberDyn.set("name", newdy.get("name"));
            memberDyn.set("simplename", newdy.get("simplename"));
            //数据关联到树节点
            newdy.set("member", memberDyn);

            // Siblings under the same parent with dseq greater than the source's are each moved up
            // by one. For source dseq 4, siblings at 5 and 6 become 6 and 7, and the new node
            // takes 5.
            QFilter qf1 = new QFilter("dseq", ">", source.getInt("dseq"));
            QFilter parentFilter = new QFilter("parent", "=", source.getDynamicObject("parent").getPkValue());
            QFilter[] filters = {qf1, parentFilter};
            DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_accountmembertree", "id,dseq", filters, "dseq desc");
            if (dcs.length > 0) {
                Stream.of(dcs).forEach(v -> v.set("dseq", v.getInt("dseq") + 1));
            }
            // All writes run in a separate transaction opened with requiresNew: shifted siblings,
            // then the tree node, the member record and the OLAP member. Any exception marks it
            // for rollback and the method returns false, so the caller leaves the account's dseq
            // unchanged.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    if (dcs.length > 0) {
                        SaveServiceHelper.save(dcs);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{newdy});
                    SaveServiceHelper.save(new DynamicObject[]{memberDyn});
                    // Creates the member in the OLAP store named by the model number, under the
                    // source's parent number.
                    OlapServiceHelper.createMember(model.getString("number"), newdy.getDynamicObject("dimension").getString("number"), number, 5, source.getDynamicObject("parent").getString("number"));
                    return true;
                } catch (Exception ex) {
                    th.markRollback();
                }

            }
        }
        return false;
    }

    /**
     * The overrides give the member and tree entity names for accounts; the tree entity is the one
     * newFYAccount queries and saves.
     */
    @Override
    public String getModelType() {
        return "bcm_accountmember";
    }

    @Override
    public String getTreeModelType() {
        return "bcm_accountmembertree";
    }

    /**
     * Runs inside the operation transaction; only add-level, add-child and edit actions sync the
     * scale, and other actions leave bcm_accountscale untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            String actionName = data.getString("addtext");
            if ("baritemaddlevel".equals(actionName) || "baritemaddsub".equals(actionName) || "edit".equals(actionName)) {
                saveCurrencyScale(data);
            }
        }
    }

    /**
     * Keeps the bcm_accountscale row for this model and account number in line with accountscale.
     * It creates the row when none exists and a value is set, updates it when both exist, and
     * deletes it when the row exists but the value is null; when neither exists, nothing happens.
     */
    private void saveCurrencyScale(DynamicObject account) {
        String selectFields = "accountnumber,scale";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter(MODEL, "=", account.getLong("model.id")));
        qfBuilder.add(new QFilter(ACCOUNTNUMBER, "=", account.getString("number")));
        // Only the number and scale fields are loaded, and this same object is what update writes
        // back.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_accountscale", selectFields, qfBuilder.toArray());

        if (dynamicObject == null && account.getString(ACCOUNTSCALE) != null) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_accountscale");

            newDynamicObject.set(MODEL, account.getLong("model.id"));
            newDynamicObject.set(ACCOUNTNUMBER, account.getString("number"));
            newDynamicObject.set(SCALE, account.getInt(ACCOUNTSCALE));
            SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});

        } else if (dynamicObject != null && account.getString(ACCOUNTSCALE) != null) {
            dynamicObject.set(SCALE, account.getInt(ACCOUNTSCALE));
            SaveServiceHelper.update(dynamicObject);
        } else if (dynamicObject != null && account.getString(ACCOUNTSCALE) == null) {
            QFBuilder deletefilter = new QFBuilder();
            deletefilter.add(new QFilter(MODEL, "=", account.getLong("model.id")));
            // Deletes every row matching the model and account number, not only the one loaded.
            deletefilter.add(new QFilter(ACCOUNTNUMBER, "=", dynamicObject.getString(ACCOUNTNUMBER)));
            DeleteServiceHelper.delete("bcm_accountscale", deletefilter.toArray());
        }
    }


}
