/*
 * Pairs each system dimension's number with the entity that holds its members.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * System dimensions with their member entity.
 */
public enum SysDimensionEnum {
	Account("Account", "bcm_accountmember"), Entity("Entity", "bcm_entitymember");

	private final String number;
	private final String memberModel;

	SysDimensionEnum(String number, String memberModel) {
		this.number = number;
		this.memberModel = memberModel;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Returns the member entity, for example bcm_entitymember for Entity.
	 */
	public String getMemberMemberModel() {
		return memberModel;
	}
}
