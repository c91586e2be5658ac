/*
 * Builds a fixed map once, when the class loads. It maps each elimination template entry field to
 * a pair: the dimension field it maps to and that dimension's member tree entity.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * Elimination template entry fields: entry field -> (dimension fieldmapped, member tree entity).
 */
public class InvelimTemplatePlugin {
	/**
	 * The map keeps insertion order, so iteration gives the five named dimensions first and the
	 * custom ones after.
	 */
	public static final Map<String, Pair<String, String>> masScheduleMapping = new LinkedHashMap<>();

	static {
		masScheduleMapping.put("changetype", Pair.onePair("changetype", "bcm_changetypemembertree"));
		masScheduleMapping.put("audittrail", Pair.onePair("audittrail", "bcm_audittrailmembertree"));
		masScheduleMapping.put("datasource", Pair.onePair("datasource", "bcm_datasortmembertree"));
		masScheduleMapping.put("multigaap", Pair.onePair("multigaap", "bcm_multigaapmembertree"));
		masScheduleMapping.put("mycompany", Pair.onePair("mycompany", "bcm_mycompanymembertree"));
		// Adds userdefine1 to userdefine6, which share one tree entity; for example, userdefine3
		// maps to (dim3, bcm_userdefinedmembertree).
		for (int i = 1; i <= 6; i++) {
			masScheduleMapping.put("userdefine" + i, Pair.onePair("dim" + i, "bcm_userdefinedmembertree"));
		}
	}
}
