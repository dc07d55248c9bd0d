/*
 * On save of data channel records, clears the link fields of any channel whose joint channel type
 * has jointsystemtype "dummy". It then rebuilds a cached channel info entry for each record under
 * its number. The clearing runs at transaction start, so the null values are the ones saved. The
 * cache is filled at transaction end from the same in-memory entities, so it reflects those
 * cleared fields.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.helper.multisystemjoint.business.ScDataMultiJointChannelMetaHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;

public final class PbdScDataChannelSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // jointchanneltype is loaded as a reference, and its jointsystemtype decides the clearing
        // below.
        e.getFieldKeys().add("channelclass");
        e.getFieldKeys().add("isclink");
        e.getFieldKeys().add("connecterp");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("iscdatasource");//电子账单数据来源
        e.getFieldKeys().add("isclink");
        e.getFieldKeys().add("jointchanneltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A record with no channel type keeps isclink and iscdatasource unchanged.
            DynamicObject jointChannelType = dynamicObject.getDynamicObject("jointchanneltype");
            if (jointChannelType != null) {
                String isclinktype = jointChannelType.getString("jointsystemtype");
                if ("dummy".equals(isclinktype)) {
                    dynamicObject.set("isclink", null);
                    dynamicObject.set("iscdatasource", null);
                }
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The helper converts each saved entity into channel info, which is then stored under
            // the record's number field.
            ScDataMultiJointChannelInfo scDataChannelInfo = ScDataMultiJointChannelMetaHelper.convertScDataChannelInfoCache(dynamicObject);
            String number = dynamicObject.getString("number");
            ScDataMultiJointChannelMetaHelper.putScDataChannelInfoCache(number, scDataChannelInfo);
        }
    }
}
