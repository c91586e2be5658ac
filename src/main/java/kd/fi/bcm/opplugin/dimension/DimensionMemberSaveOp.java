/*
 * Template save for a dimension member tree. Subclasses name the member entity and the tree
 * entity, the validator checks each row, and inside the transaction each tree node is given a
 * matching member record. A new node also gets an OLAP member.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 * Base save of a dimension member tree node: keeps its member record and creates the OLAP member of a new node.
 */
public abstract class DimensionMemberSaveOp extends AbstractBcmBaseOpServicePlugin {

    public abstract String getModelType();

    public abstract String getTreeModelType();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DimensionMemberSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject node : e.getDataEntities()) {
            // A node with no linked member gets a fresh object of the subclass's member entity, so
            // every node leaves the loop linked to a member.
            DynamicObject member = node.getDynamicObject("member");
            if (member == null) {
                member = BusinessDataServiceHelper.newDynamicObject(getModelType());
            }
            member.set("model", node.get("model"));
            member.set("dimension", node.get("dimension"));
            member.set("number", node.get("number"));
            member.set("name", node.get("name"));
            member.set("simplename", node.get("simplename"));
            // The member's number and names are copied from the node on every save, so a renamed
            // node keeps its member record in step.
            SaveServiceHelper.save(new DynamicObject[]{member});
            node.set("member", member);
            // A node whose id is not yet stored in the tree entity is new. Only then is its OLAP
            // member created, under the parent's number and with the node's storage type.
            if (!QueryServiceHelper.exists(getTreeModelType(), node.getPkValue())) {
                OlapServiceHelper.createMember(node.getString("model.number"), node.getString("dimension.number"),
                        node.getString("number"), node.getInt("storagetype"), node.getString("parent.number"));
            }
        }
    }
}
