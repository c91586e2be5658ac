package kd.fi.bcm.common.enums.integration;

/**
 * Parts of an exported file or sheet name; the code is the constant's name.
 */
public enum ExportFileRuleEnum {
	JQ_REPORT_NUMBER, JQ_REPORT_NAME, ENTERPRISECODE, REPORTTYPECODE, TXT, COMPANY_NAME;

	public String getCode() {
		return name();
	}
}
