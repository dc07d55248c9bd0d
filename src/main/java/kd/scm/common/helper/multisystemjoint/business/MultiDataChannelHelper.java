/*
 * Refuses deleting an integration channel that execute schemes still use, by querying
 * pbd_dataexecutescheme for the records whose channel field equals the given id.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks on data channels.
 */
public final class MultiDataChannelHelper {
    private MultiDataChannelHelper() {
    }

    /** Empty text, or a message naming the execute schemes that refer to the channel. */
    public static String checkBillReference(String channelId) {
        StringJoiner numbers = new StringJoiner(", ");
        for (DynamicObject scheme : QueryServiceHelper.query("pbd_dataexecutescheme", "number",
                new QFilter[]{new QFilter("channel", "=", channelId)})) {
            numbers.add(scheme.getString("number"));
        }
        // An empty joiner means no scheme refers to the channel, and the result is ""; otherwise
        // the numbers are joined with ", ", e.g. "S1, S2", and fill placeholder {0} of the
        // localized message.
        return numbers.length() == 0 ? "" : ResManager.loadKDString("集成渠道已被执行方案引用，不可删除：{0}",
                "MultiDataChannelHelper_0", "scm-common", new Object[]{numbers.toString()});
    }
}
