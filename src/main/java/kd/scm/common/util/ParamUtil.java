package kd.scm.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads app parameters at the root org, view type 15.
 */
public final class ParamUtil {
    private ParamUtil() {
    }

    /** The parameter as text, or null when it is not set. */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = getParamObj(appId, key);
        // Any non-null value turns into text through String.valueOf: Boolean true gives "true".
        return value == null ? null : String.valueOf(value);
    }

    public static Object getParamObj(String appId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        // View type "15" and the root org pick the single parameter record that is read, so
        // settings made at a lower org are not consulted.
        appParam.setViewType("15");
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
