// Stand-in for the host platform's permission service: answers from the grants that the runner or a test gives.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PermissionService {
    private static List<Map<String, Object>> grants = new ArrayList<>();

    private PermissionService() {
    }

    /** Each grant: user, model, entity and permitem. */
    public static synchronized void setGrants(List<Map<String, Object>> list) {
        grants = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static synchronized boolean hasPermission(long userId, long modelId, String entity, String permItem) {
        return grants.stream().anyMatch(g -> String.valueOf(userId).equals(String.valueOf(g.get("user")))
                && entity.equals(g.get("entity")) && permItem.equals(g.get("permitem"))
                && String.valueOf(modelId).equals(String.valueOf(g.get("model"))));
    }
}
