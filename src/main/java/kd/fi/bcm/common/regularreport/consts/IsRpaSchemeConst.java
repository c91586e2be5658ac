package kd.fi.bcm.common.regularreport.consts;

/**
 * Fields of bcm_isrpascheme that the scheme save reads and sets.
 */
public interface IsRpaSchemeConst {
	String FIELDS = "id,number,name,model,scheme,datasource,currency,createinifile,mergeinifile,filetype,"
			+ "entryentity.entity,entryentity.entityscope";
}
