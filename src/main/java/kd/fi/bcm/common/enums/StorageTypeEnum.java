package kd.fi.bcm.common.enums;

/**
 * Storage type of a dimension member.
 */
public enum StorageTypeEnum {
	UNSHARE(1);

	public final int index;

	StorageTypeEnum(int index) {
		this.index = index;
	}
}
