/*
 * After a scheme enable commits, passes the enabled schemes to PbdDataExecuteSchemeOperateHelper.
 * The helper rebuilds each affected entity's operation key list from the schemes now enabled.
 */
package kd.scm.pbd.opplugin.multijoint;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 数据交换平台-执行方案启用，
 * 填充已执行方案至声明式消息规则组件
 */
public final class PbdDataExecuteSchemeEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("operatekey");

    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // Runs after the transaction, so the helper's query sees the new enable state.
        super.afterExecuteOperationTransaction(e);
        PbdDataExecuteSchemeOperateHelper.assembleOpBizRule(e.getDataEntities());

    }
}
