/*
 * Before the upload transaction, sets every entity's mallstatus to '1', which the code's comment
 * calls on-shelf, unless system parameter ec_product_op is true. When the parameter is true,
 * mallstatus is left as loaded.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.ParamUtil;

/**
 * 商品更新状态到电商平台后,更新商品状态
 * 商城状态更新为电商
 */
public class PbdMallGoodsStatusUploadOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("mallstatus");
        e.getFieldKeys().add("ecstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 是否同步商品审核单状态到商城商品表
        String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
        // parseBoolean gives false for null or any text but "true", so a missing parameter still
        // sets mallstatus.
        boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);

        // 不同步审核单状态时，平台状态直接置为上架
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject bill : dynamicObjects) {
            if (!ecProductOp) {
                bill.set("mallstatus", '1');
            }
        }
    }
}
