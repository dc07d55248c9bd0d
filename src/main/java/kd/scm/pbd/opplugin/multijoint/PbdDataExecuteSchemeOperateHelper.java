/*
 * For each business entity touched by a scheme operation, rebuilds the list of operation keys of
 * its enabled execution schemes and stores it through
 * ScConsistencyOpRegisterHelper.storeOpBizRuleSet. Entity numbers come from the passed entities,
 * and a query over pbd_dataexecutescheme groups operation keys by entity number. Touched entities
 * with no enabled scheme have an empty list stored, so their old keys are replaced.
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.business.ScConsistencyOpRegisterHelper;

/**
 * 数据交换平台——执行方案操作后，填充已执行方案至声明式消息规则组件
 *
 */
public final class PbdDataExecuteSchemeOperateHelper {

    /**
     *
     * 填充已执行方案至声明式消息规则
     */
    public static void assembleOpBizRule(DynamicObject[] dynamicObjects) {
        // 操作的业务实体编码
        Set<String> entityNumberSet = new HashSet<>(20);
        // The set drops duplicates when several passed schemes share one entity.
        for (DynamicObject data : dynamicObjects) {
            String entityNumber = data.getString("entity.number");
            entityNumberSet.add(entityNumber);
        }

        // 保存业务实体，及操作按钮
        Map<String, List<String>> saveDataMap = new LinkedHashMap<>();

        // 启用状态的执行方案
        QFilter filter = new QFilter("entity.number", "in", entityNumberSet).and(new QFilter("enable", "=", "1"));
        // Ordering by id fixes the order of keys within each entity's list, and the LinkedHashMap
        // keeps entities in first-seen order. For example, rows (A,save), (B,audit), (A,submit)
        // give A→[save,submit] and B→[audit].
        DataSet dataSet = QueryServiceHelper.queryDataSet("", "pbd_dataexecutescheme",
                "entity.number entitynumber,operatekey", new QFilter[]{filter}, "id");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entitynumber = row.getString("entitynumber");
                String operatekey = row.getString("operatekey");

                List<String> opKeyList = saveDataMap.get(entitynumber);
                if (opKeyList != null) {
                    opKeyList.add(operatekey);
                } else {
                    opKeyList = new ArrayList<>(20);
                    opKeyList.add(operatekey);
                }
                saveDataMap.put(entitynumber, opKeyList);
            }
        } finally {
            // The data set is closed in finally, even if reading a row throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // Touched entities that have no enabled scheme left.
        Set<String> emptyEntityNumberSet  = new HashSet<>(entityNumberSet);

        // Removing each entity that has enabled schemes leaves only the touched entities without
        // any. For example, if A and B are touched but rows exist only for A, A stores its keys
        // and B gets an empty list below.
        for (Map.Entry<String, List<String>> entry : saveDataMap.entrySet()) {
            String entityKey = entry.getKey();
            emptyEntityNumberSet.remove(entityKey);
            ScConsistencyOpRegisterHelper.storeOpBizRuleSet(entityKey, entry.getValue());
        }
        if (saveDataMap.isEmpty()) {
            emptyEntityNumberSet.addAll(entityNumberSet);
            //声明式消息规则空的话，关闭消息生成
        }

        // Only the touched entities without an enabled scheme get an empty list; the others keep theirs.
        if (!emptyEntityNumberSet.isEmpty()) {
            emptyEntityNumberSet.forEach(number -> {
                ScConsistencyOpRegisterHelper.storeOpBizRuleSet(number, new ArrayList<>());
            });
        }

    }
}
