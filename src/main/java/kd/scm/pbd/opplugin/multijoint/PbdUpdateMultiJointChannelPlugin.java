/*
 * Runs as an upgrade step before the SQL script and aligns channel default flags with the stored
 * connecterp parameter. The value is read through ParamUtil, and if that throws, getParamBySql
 * reads it straight from the system tables. Channels whose fconnecterp equals the value are
 * flagged default and the others are cleared. Any runtime failure is logged and rethrown as
 * KDBizException carrying the error text.
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.common.util.ParamUtil;

public final class PbdUpdateMultiJointChannelPlugin implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(PbdUpdateMultiJointChannelPlugin.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The level is set to warning up front and stays warning on both success and failure.
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();

		try {
			Object obj = null;
			try {
				obj = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
			}catch (Exception e){
				obj = getParamBySql();
			}
			// The default flag is set only when a value was found; the clearing statement below
			// runs either way.
			if (obj != null) {
				DB.execute(new DBRoute("scm"), "update t_pur_scdatachannel set fisdefault='1' where fconnecterp = ?",
						new Object[]{obj});
			}
			DB.execute(new DBRoute("scm"), "update t_pur_scdatachannel set fisdefault='0' where fconnecterp <> ?",
					new Object[]{obj});
			result.setSuccess(true);
			result.setLog(pProcessInfo.append("End Add qualification whether to enable the configuration\n!\n").toString());
			return result;
		} catch (RuntimeException runtimeException) {
			result.setErrorInfo(pProcessInfo.append(runtimeException.getMessage()).toString());
			result.setSuccess(false);
			logger.error("Add qualification whether to enable the configuration exception!\n", runtimeException);
			throw new KDBizException(result.getErrorInfo());
		}
	}

	/**
	 * Reads connecterp with three queries: the enabled parameter id of the application, the org
	 * whose parent is 0 in view 15 (with a fixed fallback id when none or "0" is found), and that
	 * org's parameter rows for the id. The first row whose JSON holds a non-null connecterp gives
	 * the result; otherwise the method returns null.
	 */
	private Object getParamBySql(){
		String sql = "SELECT FID FROM T_BAS_SYSPARACONSOLE WHERE FAPPID=? AND FENABLED='1'";
		String orgSql = "SELECT FORGID FROM T_ORG_STRUCTURE WHERE FPARENTID=0 AND FVIEWID=15";
		String paramSql = "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID=? AND FVIEWTYPEID='15' AND FPARAMID=?";
		DBRoute dbRoute = new DBRoute("sys");
		Object paramId = this.getInfoFromDB(dbRoute,sql,"eae607fb000143ac");
		Object orgId = this.getInfoFromDB(dbRoute,orgSql,null);
		if(orgId == null || "0".equals(orgId)){
			orgId = 100000L;
		}

		DataSet dataSet = DB.queryDataSet(this.getClass().getName(),dbRoute,paramSql,new Object[]{orgId,paramId});
		try{
			for (Row row : dataSet) {
				String data = row.getString(0);
				if (StringUtils.isNotBlank(data)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> resultMap = SerializationUtils.fromJsonString(data, Map.class);
					Object connecterp = resultMap.get("connecterp");
					if (connecterp != null) {
						return connecterp;
					}
				}
			}
		}finally{
			if(dataSet != null) {
				dataSet.close();
			}
		}
		return null;
	}

	/**
	 * Returns the first column of the last row read, or null when the query returns no rows. A
	 * blank param runs the query with no bind values.
	 */
	private Object getInfoFromDB(DBRoute dbRoute,String sql,String param){
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(),dbRoute,sql,
				StringUtils.isBlank(param) ? null : new Object[]{param});
		Object paramId = null;
		try{
			for(Row row : dataSet){
				paramId = row.get(0);
			}
		}finally{
			if(dataSet != null) {
				dataSet.close();
			}
		}
		return paramId;
	}



}
