package kd.fi.bcm.common.enums;

/**
 * Member scope of a range row; VALUE_10 is the member itself.
 */
public enum RangeEnum {
	VALUE_10(10);

	private final int value;

	RangeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
