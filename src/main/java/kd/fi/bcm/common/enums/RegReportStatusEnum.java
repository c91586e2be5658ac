package kd.fi.bcm.common.enums;

/**
 * Status of a regular report scheme; DISABLE equals draft, so a disabled scheme can be edited.
 */
public enum RegReportStatusEnum {
	ENABLE("1"), DISABLE("0");

	private final String value;

	RegReportStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
