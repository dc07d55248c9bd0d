package kd.bos.servicehelper.org;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * Stand-in of the host platform's org service: the root org of view 15 in T_ORG_STRUCTURE.
 */
public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        try (DataSet rows = DB.queryDataSet("org", new DBRoute("sys"),
                "SELECT FORGID FROM T_ORG_STRUCTURE WHERE FPARENTID=0 AND FVIEWID=15", null)) {
            if (!rows.hasNext()) {
                throw new KDBizException("no root org");
            }
            return rows.next().getLong("forgid");
        }
    }
}
