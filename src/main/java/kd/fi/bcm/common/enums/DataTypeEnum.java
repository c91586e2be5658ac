package kd.fi.bcm.common.enums;

/**
 * Data type of a dimension member.
 */
public enum DataTypeEnum {
	DEFAULT(0);

	public final int index;

	DataTypeEnum(int index) {
		this.index = index;
	}
}
