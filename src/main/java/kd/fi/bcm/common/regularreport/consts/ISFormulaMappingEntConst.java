package kd.fi.bcm.common.regularreport.consts;

/**
 * Fields of bcm_isformulamappingent that the scheme save reads and sets.
 */
public interface ISFormulaMappingEntConst {
	String FIELDS = "id,scheme,template,creator,createtime,modifier,modifytime,"
			+ "entryentity.seq,entryentity.check,entryentity.jiuqi,entryentity.jqchktype";
}
