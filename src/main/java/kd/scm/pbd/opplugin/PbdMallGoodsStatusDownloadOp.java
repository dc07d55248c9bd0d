/*
 * Before the download transaction, sets the platform status mallstatus to '0' on every entity,
 * which the code's comment calls off-shelf; ecstatus is left as loaded.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 商品状态下载,电商状态更新为平台
 */
public class PbdMallGoodsStatusDownloadOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads both status fields so mallstatus can be written on the entities.
        e.getFieldKeys().add("mallstatus");
        e.getFieldKeys().add("ecstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject bill : dynamicObjects) {
            // 平台状态置为下架
            bill.set("mallstatus", '0');
        }
    }
}
