/*
 * Immutable snapshot of one data channel record, built by ScDataMultiJointChannelMetaHelper and
 * serialized to JSON for the distributed cache, where readers find it by channel number.
 */
package kd.scm.common.helper.multisystemjoint.entity;

/**
 * What the cache holds of a data channel.
 */
public class ScDataMultiJointChannelInfo {
    private final long id;
    private final String number;
    private final String name;
    private final String channelClass;
    private final String connectErp;
    private final boolean enable;
    private final String jointSystemType;
    private final long iscLinkId;
    private final long iscDataSourceId;

    /**
     * Arguments are positional and must follow the order used in
     * ScDataMultiJointChannelMetaHelper.convertScDataChannelInfoCache; swapping two of the same
     * type, such as iscLinkId and iscDataSourceId, still compiles but stores each value in the
     * wrong field.
     */
    public ScDataMultiJointChannelInfo(long id, String number, String name, String channelClass, String connectErp,
                                       boolean enable, String jointSystemType, long iscLinkId, long iscDataSourceId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.channelClass = channelClass;
        this.connectErp = connectErp;
        this.enable = enable;
        this.jointSystemType = jointSystemType;
        this.iscLinkId = iscLinkId;
        this.iscDataSourceId = iscDataSourceId;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getChannelClass() {
        return channelClass;
    }

    public String getConnectErp() {
        return connectErp;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * In the cached JSON this value appears under jointSystemType, the key the channel-save test
     * reads.
     */
    public String getJointSystemType() {
        return jointSystemType;
    }

    public long getIscLinkId() {
        return iscLinkId;
    }

    public long getIscDataSourceId() {
        return iscDataSourceId;
    }
}
