/*
 * For each record in the operation transaction, builds an EsConfig and asks the EsConfigService
 * for that record's region to delete its index. Nothing from the deletion is kept as a message.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public final class PbdEsConfigDelIndexOp extends AbstractOperationServicePlugIn {	
	
	@Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Same keys as the sync operation, except entryentity.isprimarykey, boost and aggs, which
		// are not loaded here.
		e.getFieldKeys().add("region");
		e.getFieldKeys().add("filtercondition");
        e.getFieldKeys().add("indexentity");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("indexkey");
        e.getFieldKeys().add("parentesconfig");
        e.getFieldKeys().add("ishandlebyparent");
        
        e.getFieldKeys().add("entryentity.esmapping");
        e.getFieldKeys().add("entryentity.esmapping.number");
        e.getFieldKeys().add("entryentity.esmapping.datatype");
        e.getFieldKeys().add("entryentity.esmapping.indexentity");
        e.getFieldKeys().add("entryentity.esmapping.mappingfield");
        e.getFieldKeys().add("entryentity.esmapping.withpinyin");//启用拼音
        e.getFieldKeys().add("entryentity.esmapping.nests");//内嵌子索引
        e.getFieldKeys().add("entryentity.esmapping.estokenizertype");//分词器
    }
	
	
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		// 删除索引
		for (final DynamicObject dynamicObject : e.getDataEntities()) {
			EsConfig esConfig = new EsConfig(dynamicObject);
			// The service is looked up per record by region, and records are handled in the order
			// the operation supplies them.
			PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).delIndex(esConfig);
		}
	}
}
