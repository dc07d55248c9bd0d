/*
 * After the save transaction of channel records, copies each record's data source database link
 * and its joint system type into application parameters for the root org, then writes them in one
 * call. The params map is shared across the loop, so when several records are saved, the last
 * record that sets a key wins. A failure while saving the parameters is recorded as warning data
 * and does not abort the operation.
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

/**
 * 数据交换平台-集成渠道、保存
 *
 */
public final class PbdChannelUpdateParamOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds fields to the set loaded onto the entities handed to endOperationTransaction, which
        // reads iscdatasource and jointchanneltype from them.
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("jointchanneltype");
        e.getFieldKeys().add("iscdatasource");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();

        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        // The fixed view type, the root org and the fixed application id together select which
        // parameter record saveAppParameter writes.
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        appParam.setAppId("eae607fb000143ac");
        Map<String, Object> params = new HashMap<String, Object>(2);
        DynamicObject cacheDbLink = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject iscdatasource = dynamicObject.getDynamicObject("iscdatasource");
            if (iscdatasource != null) {
                DynamicObject dblink = iscdatasource.getDynamicObject("dblink");
                // The referenced data source may arrive without its link loaded, so it is reloaded
                // from cache by primary key before dblink is read again.
                if (dblink == null) {
                    iscdatasource = BusinessDataServiceHelper.loadSingleFromCache(iscdatasource.getPkValue(), "isc_data_source");
                    dblink = iscdatasource.getDynamicObject("dblink");
                }
                if (dblink != null) {
                    cacheDbLink = BusinessDataServiceHelper.loadSingleFromCache(dblink.getPkValue(),
                            "isc_database_link");
                    // The whole cached link entity is stored under iscblink, not just the
                    // reference held by the data source.
                    params.put("iscblink", cacheDbLink);
                } else {
                    // An explicit null records that the data source has no link; records with no
                    // data source at all leave iscblink as it was.
                    params.put("iscblink", null);
                }
            }
            String jointsystemtype = dynamicObject.getString("jointchanneltype.jointsystemtype");
            // Maps the joint system type to connecterp: self gives "0", eas gives "eas", xkcloud
            // gives "k3cloud" and ierp gives "ierp"; any other value leaves connecterp unchanged
            // or absent.
            if ("self".equals(jointsystemtype)) {
                params.put("connecterp", "0");
            } else if ("eas".equals(jointsystemtype)) {
                params.put("connecterp", "eas");
            } else if ("xkcloud".equals(jointsystemtype)) {
                params.put("connecterp", "k3cloud");
            } else if ("ierp".equals(jointsystemtype)) {
                params.put("connecterp", "ierp");
            }

        }

        try {
            SystemParamServiceHelper.saveAppParameter(appParam, params);
        } catch (RuntimeException runtimeException) {
            // The exception is stored as warning trace data and not rethrown, so the already
            // committed save still completes.
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }

    }
}
