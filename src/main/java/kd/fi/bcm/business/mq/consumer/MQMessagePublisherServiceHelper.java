/*
 * Drops one in-process cache entry for a model's member entity; for example, M1 with
 * bcm_entitymember gives the key "dimMember-M1-bcm_entitymember".
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * Cache messages, delivered in process.
 */
public class MQMessagePublisherServiceHelper {

    public static void publishClearDimMemberCache(String modelNumber, String memberEntity) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("dimMember-" + modelNumber + "-" + memberEntity);
    }
}
