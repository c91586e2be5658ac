package kd.fi.bcm.business.invest.invratio;

import kd.bos.context.RequestContext;
import standin.PermissionService;

/**
 * Permission look-ups for investment forms.
 */
public class InvRelationSearchService {

    /** Whether the current user holds the permission item on the entity in the model. */
    public static boolean checkModelPermission(long modelId, String entity, String permItem) {
        return PermissionService.hasPermission(RequestContext.get().getCurrUserId(), modelId, entity, permItem);
    }
}
