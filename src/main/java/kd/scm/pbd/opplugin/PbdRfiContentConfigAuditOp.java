/*
 * At audit, gives each pbd_rficontent entity a seqnumber that continues after the highest number
 * among rows already at status C, in the order the entities arrive.
 */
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
        // Loads seqnumber so it can be assigned and saved on the audited entities.
        e.getFieldKeys().add("seqnumber");
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Numbering continues from the highest number of the audited pbd_rficontent rows. With 6 as
        // the highest and 2 rows in this batch, they get 7 and 8.
        DynamicObjectCollection  dyos = QueryServiceHelper.query("pbd_rficontent", "seqnumber", new QFilter[] {new QFilter("status","=","C")});
        // Starting at 0 means a batch with no audited rows is numbered 1, 2 and so on; each stored
        // long is cast to int before the comparison.
        int lastSeqNumber =0;
        for (DynamicObject row : dyos) {
            lastSeqNumber = Math.max(lastSeqNumber, (int) row.getLong("seqnumber"));
        }
        DynamicObject [] curdyos = e.getDataEntities();
        for (DynamicObject dyo : curdyos) {
              lastSeqNumber++;
              dyo.set("seqnumber", lastSeqNumber);
        }
     
    }
}
