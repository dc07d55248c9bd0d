/*
 * Runs on the operation transaction for search index configuration records. For each record it
 * builds an EsConfig and picks the EsConfigService for that record's region. It calls dataUpdate
 * when isUpdate() is true and dataSync otherwise, then serializes the returned EsSyncResult to
 * JSON as the operation result message.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

import net.sf.json.JSONObject;

public final class PbdEsConfigDataSyncOp extends AbstractOperationServicePlugIn {
	@Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Only the listed keys and entry properties are loaded on each record before the
		// transaction; the EsConfig built from a record can see only these values.
		e.getFieldKeys().add("region");
        e.getFieldKeys().add("indexentity");
        e.getFieldKeys().add("filtercondition");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("indexkey");
        e.getFieldKeys().add("parentesconfig");
        e.getFieldKeys().add("ishandlebyparent");
        
        e.getFieldKeys().add("entryentity.isprimarykey");
        e.getFieldKeys().add("entryentity.esmapping");
        
        e.getFieldKeys().add("entryentity.esmapping.number");
        e.getFieldKeys().add("entryentity.esmapping.datatype");
        e.getFieldKeys().add("entryentity.esmapping.indexentity");
        e.getFieldKeys().add("entryentity.esmapping.mappingfield");
        e.getFieldKeys().add("entryentity.esmapping.withpinyin");//启用拼音
        e.getFieldKeys().add("entryentity.esmapping.nests");//内嵌子索引
        e.getFieldKeys().add("entryentity.esmapping.estokenizertype");//分词器
        
        e.getFieldKeys().add("entryentity.esmapping.boost");
        e.getFieldKeys().add("entryentity.esmapping.aggs");
    }
	
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		// The message is replaced once per record, so when several records run, only the last
		// record's result remains.
		for (final DynamicObject dynamicObject : e.getDataEntities()) {
			EsConfig esConfig = new EsConfig(dynamicObject);
			EsSyncResult esSyncResult;
			// The region is read per record, so records in one operation may be sent to different
			// service instances.
			if (esConfig.isUpdate()) {				
				esSyncResult = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion())
						.dataUpdate(esConfig);
			} else {
				esSyncResult = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion())
						.dataSync(esConfig);
			}
			//返回同步结果
			getOperationResult().setMessage(JSONObject.fromObject(esSyncResult).toString());
		}
	}
}
