package kd.fi.bcm.common.regularreport.consts;

/**
 * Fields of bcm_issinglemap that the scheme save reads and sets.
 */
public interface IsSingleMapConst {
	String FIELDS = "id,scope,schemeid,dimmapid,srcmembname,srcmembnumber,srcreporttype,reportdatatype,"
			+ "targmembname,targmembnumber,targmembid,creator,createtime,modifier,modifytime";
}
