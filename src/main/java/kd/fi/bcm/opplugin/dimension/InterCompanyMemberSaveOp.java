/*
 * Binds the base member save to the intercompany member and tree entities. It registers the
 * intercompany validator in place of the base one, so only that validator runs.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * Save operation for intercompany members.
 */
public class InterCompanyMemberSaveOp extends DimensionMemberSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InterCompanyMemberSaveValidator());
    }

    @Override
    public String getModelType() {
        return "bcm_icmember";
    }

    @Override
    public String getTreeModelType() {
        return "bcm_icmembertree";
    }
}
