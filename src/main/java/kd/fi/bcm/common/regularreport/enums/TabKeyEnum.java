package kd.fi.bcm.common.regularreport.enums;

/**
 * Tab keys of the regular report scheme form.
 */
public enum TabKeyEnum {
	CELLMAPPING("cellmapping");

	private final String value;

	TabKeyEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
