/*
 * Builds the cached form of a data channel from its record and stores it as JSON in the
 * distributed sessionless cache region scm-multijoint, under the key scdatachannel.<number>;
 * convertScDataChannelInfoCache makes the value that putScDataChannelInfoCache stores.
 */
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;

/**
 * Data channel information in the distributed cache, under the channel's number.
 */
public final class ScDataMultiJointChannelMetaHelper {
    /**
     * ScConsistencyOpRegisterHelper uses the same region, so channel entries and operation-key
     * entries sit together and differ only by their key prefixes, scdatachannel. and opbizrule.
     */
    public static final String CACHE_REGION = "scm-multijoint";

    private ScDataMultiJointChannelMetaHelper() {
    }

    public static ScDataMultiJointChannelInfo convertScDataChannelInfoCache(DynamicObject channel) {
        // jointchanneltype.jointsystemtype reads through the referenced channel type, and
        // isclink_id and iscdatasource_id are the ids of the referenced link and data source.
        return new ScDataMultiJointChannelInfo(channel.getLong("id"), channel.getString("number"),
                channel.getString("name"), channel.getString("channelclass"), channel.getString("connecterp"),
                channel.getBoolean("enable"), channel.getString("jointchanneltype.jointsystemtype"),
                channel.getLong("isclink_id"), channel.getLong("iscdatasource_id"));
    }

    public static void putScDataChannelInfoCache(String number, ScDataMultiJointChannelInfo channelInfo) {
        // A later put for the same number replaces the earlier entry.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION, new DistributeCacheHAPolicy())
                .put("scdatachannel." + number, SerializationUtils.toJsonString(channelInfo));
    }
}
