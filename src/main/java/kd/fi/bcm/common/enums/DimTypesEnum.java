/*
 * Lists the preset dimension numbers and tells whether a given number is one of them.
 */
package kd.fi.bcm.common.enums;

/**
 * Preset dimensions by number.
 */
public enum DimTypesEnum {
	ENTITY("Entity"), ACCOUNT("Account"), PERIOD("Period"), YEAR("Year"), SCENARIO("Scenario"),
	CURRENCY("Currency"), PROCESS("Process"), AUDITTRAIL("AuditTrail"), CHANGETYPE("ChangeType"),
	INTERCOMPANY("InternalCompany"), MULTIGAAP("MultiGAAP"), DATASORT("DataSort"),
	MYCOMPANY("MyCompany"), VERSION("Version");

	private final String number;

	DimTypesEnum(String number) {
		this.number = number;
	}

	public static boolean include(String number) {
		for (DimTypesEnum t : values()) {
			// Matching ignores case: include("account") is true, but "InterCompany" is false
			// because the stored number is "InternalCompany".
			if (t.number.equalsIgnoreCase(number)) {
				return true;
			}
		}
		return false;
	}
}
