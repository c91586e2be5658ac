package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * Number format rule shared by the save validators.
 */
public class BCMNumberRule {
	private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

	/** Only half-width digits, letters, '.', '-', '_'; not starting with '.', '-' or '_'; no ".." */
	public static boolean checkNumber(String number) {
		return NUMBER.matcher(number).matches() && !number.contains("..");
	}
}
