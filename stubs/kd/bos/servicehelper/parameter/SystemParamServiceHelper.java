package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Stand-in of the host platform's app parameters, kept in its tables: T_BAS_SYSPARACONSOLE gives
 * the app's parameter id, T_BAS_SYSPARAMETER holds the values as JSON per org and view type. A
 * record value is saved as its key.
 */
public final class SystemParamServiceHelper {
    private static final DBRoute SYS = new DBRoute("sys");

    private SystemParamServiceHelper() {
    }

    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        String paramId = paramId(appParam.getAppId());
        if (paramId == null) {
            paramId = String.valueOf(DBServiceHelper.genGlobalLongId());
            DB.execute(SYS, "INSERT INTO T_BAS_SYSPARACONSOLE (FID, FAPPID, FENABLED) VALUES (?, ?, '1')",
                    new Object[]{paramId, appParam.getAppId()});
        }
        Map<String, Object> data = read(appParam, paramId);
        params.forEach((key, value) -> data.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        Object[] address = {appParam.getOrgId(), appParam.getViewType(), paramId};
        DB.execute(SYS, "DELETE FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FVIEWTYPEID=? AND FPARAMID=?", address);
        DB.execute(SYS, "INSERT INTO T_BAS_SYSPARAMETER (FORGID, FVIEWTYPEID, FPARAMID, FDATA) VALUES (?, ?, ?, ?)",
                new Object[]{address[0], address[1], address[2], SerializationUtils.toJsonString(data)});
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        String paramId = paramId(appParam.getAppId());
        return paramId == null ? null : read(appParam, paramId).get(name);
    }

    private static String paramId(String appId) {
        try (DataSet rows = DB.queryDataSet("param", SYS, "SELECT FID FROM T_BAS_SYSPARACONSOLE WHERE FAPPID=? AND FENABLED='1'",
                new Object[]{appId})) {
            return rows.hasNext() ? rows.next().getString(0) : null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(AppParam appParam, String paramId) {
        try (DataSet rows = DB.queryDataSet("param", SYS,
                "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FVIEWTYPEID=? AND FPARAMID=?",
                new Object[]{appParam.getOrgId(), appParam.getViewType(), paramId})) {
            return rows.hasNext() ? SerializationUtils.fromJsonString(rows.next().getString(0), LinkedHashMap.class)
                    : new LinkedHashMap<>();
        }
    }
}
