package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Field keys of user-defined dimensions 1..6 on check templates; index N-1 is dimension N.
 */
public class CheckConstant {
	public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(Arrays.asList(
			"userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"));
	public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(Arrays.asList(
			"elimuserdefined1", "elimuserdefined2", "elimuserdefined3", "elimuserdefined4", "elimuserdefined5", "elimuserdefined6"));
}
