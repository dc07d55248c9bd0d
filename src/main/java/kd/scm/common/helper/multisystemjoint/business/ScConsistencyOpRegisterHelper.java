package kd.scm.common.helper.multisystemjoint.business;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * The operation keys of an entity that enabled execute schemes listen to, in the distributed cache.
 */
public final class ScConsistencyOpRegisterHelper {
    private ScConsistencyOpRegisterHelper() {
    }

    /**
     * Each call replaces the whole list for the entity under "opbizrule." plus its number. It
     * shares one region with the channel info, so the prefixes keep the two kinds of key apart.
     */
    public static void storeOpBizRuleSet(String entityNumber, List<String> operateKeys) {
        CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(ScDataMultiJointChannelMetaHelper.CACHE_REGION, new DistributeCacheHAPolicy())
                .put("opbizrule." + entityNumber, SerializationUtils.toJsonString(operateKeys));
    }
}
