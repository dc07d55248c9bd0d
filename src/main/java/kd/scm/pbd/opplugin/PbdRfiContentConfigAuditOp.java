package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料-询价要素插件
 *
 */
public class PbdRfiContentConfigAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("seqnumber");
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Numbering continues from the count of audited pbd_rficontent rows. With 5 audited rows
        // and 2 in this batch, they get 6 and 7.
        DynamicObjectCollection  dyos = QueryServiceHelper.query("pbd_rficontent", "id", new QFilter[] {new QFilter("status","=","C")});
        int size =dyos.size();
        DynamicObject [] curdyos = e.getDataEntities();
        for (DynamicObject dyo : curdyos) {
              size++;
              dyo.set("seqnumber", size);
        }
     
    }
}
