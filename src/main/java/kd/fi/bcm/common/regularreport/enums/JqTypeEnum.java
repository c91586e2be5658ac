package kd.fi.bcm.common.regularreport.enums;

/**
 * Kind of report client a scheme exports to.
 */
public enum JqTypeEnum {
	Client("1"), Web("2"), NvWare("3");

	private final String value;

	JqTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static boolean isWebOrNvWare(String value) {
		return Web.value.equals(value) || NvWare.value.equals(value);
	}
}
