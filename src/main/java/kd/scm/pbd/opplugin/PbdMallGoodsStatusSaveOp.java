/*
 * Keeps a goods status bill's platform status mallstatus in step with its e-commerce status
 * ecstatus and passes the result to related records. At transaction start, if system parameter
 * ec_product_op is true, an on-shelf ecstatus takes its value from the latest audited
 * pmm_ecprodaudit for the goods; otherwise mallstatus copies ecstatus. At transaction end, each
 * bill is set as statusinfo on the pbd_mallgoods rows whose id matches. After the commit, the
 * goods' open pmm_goodsrulelog entries are closed with a remark chosen by mallstatus.
 */
package kd.scm.pbd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;

public class PbdMallGoodsStatusSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("mallstatus");
        e.getFieldKeys().add("ecstatus");
        // mallgoods.id links each bill to its goods and is the key in every later step.
        e.getFieldKeys().add("mallgoods.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 是否同步商品审核单状态到商城商品表
        String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
        // parseBoolean gives false for null or any text but "true" in any case, so a missing
        // parameter means a plain copy.
        boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);

        // 获取电商的状态,并保存在平台状态
        DynamicObject[] dynamicObjects = e.getDataEntities();
        Map<Long, String> goodsId2StatusMap = new HashMap<>(dynamicObjects.length);
        // A set keeps goods ids unique in the IN filter.
        Set<Object> goodsIdSet = new HashSet<>(dynamicObjects.length);
        for (DynamicObject bill : dynamicObjects) {
            goodsIdSet.add(bill.get("mallgoods.id"));
        }

        QFilter qFilter = new QFilter("entryentity.goods.id", QCP.in, goodsIdSet);
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        // 获取商品对应审核单最新状态
        if (ecProductOp) {
            // Rows come sorted by auditdate ascending, so later audits overwrite earlier puts:
            // biztype 1 on one day and 2 on a later day leaves "0". Other biztype values change
            // nothing.
            try (DataSet ds = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pmm_ecprodaudit", "entryentity.goods.id,biztype,auditdate", qFilter.and(billstatusFilter).toArray(), "auditdate")) {
                for (Row row : ds) {
                    if ("1".equals(row.getString("biztype"))) {
                        goodsId2StatusMap.put(row.getLong("entryentity.goods.id"), "1");
                    }
                    if ("2".equals(row.getString("biztype"))) {
                        goodsId2StatusMap.put(row.getLong("entryentity.goods.id"), "0");
                    }
                }
            }
        }

        for (DynamicObject bill : dynamicObjects) {
            String ecstatus = bill.getString("ecstatus");
            if (ecProductOp) {
                // 电商状态为下架，则商城状态同步下架
                if ("0".equals(ecstatus)) {
                    bill.set("mallstatus", ecstatus);
                } else {
                    // 电商状态为上架，则商城状态等于对应商品审核单最新状态，默认0
                    String latestMallstatus = goodsId2StatusMap.getOrDefault(bill.getLong("mallgoods.id"), "0");
                    bill.set("mallstatus", latestMallstatus);
                }
            } else {
                bill.set("mallstatus", ecstatus);

            }

        }
    }

    /**
     * 回写商品状态
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // Maps goods id to its bill, and a second bill for the same goods replaces the first; the
        // capacity is four times the batch size.
        Map<Long, DynamicObject> goodsId2StatusMap = new HashMap<>(objs.length << 2);
        for (DynamicObject obj : objs) {
            goodsId2StatusMap.put(obj.getLong("mallgoods.id"), obj);
        }
        // Loads the goods by id, points statusinfo at the bill in the map, and saves them inside
        // the same transaction.
        DynamicObject[] mallGoodsDyns = BusinessDataServiceHelper.load("pbd_mallgoods",
                "id, mallgoods.id,statusinfo",
                new QFilter[]{new QFilter("id", QCP.in, goodsId2StatusMap.keySet())});
        for (DynamicObject mallGoodsDyn : mallGoodsDyns) {
            mallGoodsDyn.set("statusinfo", goodsId2StatusMap.get(mallGoodsDyn.getLong("id")));
        }
        SaveServiceHelper.save(mallGoodsDyns);
    }

    /**
     * 操作事务提交之后，执行后续操作
     *
     * @param e AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction commits, so logs are closed only once the status change is
        // stored.
        super.afterExecuteOperationTransaction(e);
        Set<Long> goodsIds = new HashSet<>(16);
        DynamicObject[] objs = e.getDataEntities();
        Map<Long, String> goodsStatusMap = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            goodsIds.add(obj.getLong("mallgoods.id"));
            goodsStatusMap.put(obj.getLong("mallgoods.id"), obj.getString("mallstatus"));
        }
        if (goodsIds.size() > 0) {
            QFilter qFilter = new QFilter("goodsid", QCP.in, goodsIds);
            // Only logs with dealstatus "A" are loaded; each match is set to "C" below.
            QFilter dealStatusQFilter = new QFilter("dealstatus", QCP.equals, "A");
            qFilter.and(dealStatusQFilter);
            // 查询对应日志数据
            DynamicObject[] pmm_goodsrulelogs = BusinessDataServiceHelper.load("pmm_goodsrulelog", "remark,result,goodsid,dealstatus,id", qFilter.toArray());
            for (DynamicObject info : pmm_goodsrulelogs) {
                long goodsid = info.getLong("goodsid");
                if (goodsIds.contains(goodsid)) {
                    // 批量修改处理状态为‘已处理’
                    info.set("dealstatus", "C");
                    // 根据状态添加对应备注
                    String mallStatus = goodsStatusMap.get(goodsid);
                    // The default remark gives the off-shelf reason; a mallstatus of "1" replaces
                    // it with the threshold and new-log reason.
                    String msg = ResManager.loadKDString("因电商端下架商品，作废监控日志", "PbdMallGoodsStatusSaveOp_0", "scm-pbd-opplugin", new Object[0]);
                    if ("1".equals(mallStatus)) {
                        msg = ResManager.loadKDString("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", "PbdMallGoodsStatusSaveOp_1", "scm-pbd-opplugin", new Object[0]);
                    }
                    info.set("remark", msg);
                }
            }

            if (pmm_goodsrulelogs.length > 0) {
                // 保存监控日志
                SaveServiceHelper.save(pmm_goodsrulelogs);
            }
        }
    }
}
