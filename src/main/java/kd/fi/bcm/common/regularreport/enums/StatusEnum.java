package kd.fi.bcm.common.regularreport.enums;

/**
 * Editable status of a regular report scheme (same field as RegReportStatusEnum).
 */
public enum StatusEnum {
	DRAFT("0");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
