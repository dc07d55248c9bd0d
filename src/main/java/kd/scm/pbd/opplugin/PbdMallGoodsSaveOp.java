/*
 * At the start of the save transaction, resolves each goods record's e-commerce unit name to a
 * measurement unit and records any missing unit mappings. It gathers the unit names and loads
 * existing pmm_unitmapping rows, keyed as platform_unit. It also loads enabled, status C
 * bd_measureunits rows, keyed by name. Each goods record then gets unitid_id from its mapping, or
 * from a base unit of the same name. Keys with no mapping produce one new mapping record per
 * batch, and these are saved together at the end. Nothing happens when the first entity is not
 * pbd_mallgoods or the option variable unitmappingdelete is present.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品维护单保存校验电商端单位是否关联平台.
 *
 */
public final class PbdMallGoodsSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads ecunit, source and unitid on the entities so the transaction can read the unit and
        // platform and set unitid_id.
        e.getFieldKeys().add("ecunit");
        e.getFieldKeys().add("unitid");
        e.getFieldKeys().add("source");
    }
    /**
     * Traces the lookup maps and each unitid_id assignment during the save.
     */
    private static final Log log = LogFactory.getLog(PbdMallGoodsSaveOp.class.getName());

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 1.从商品中获取当前平台的电商单位
        Set<String> ecUnitNames = new HashSet<>(16);

        // 只有对象为pbd_mallgoods才进行处理
        final DynamicObject[] dataEntities = e.getDataEntities();
        // 判断dataEntities是否大于0
        if (dataEntities.length > 0) {
            // Only the first entity's type is checked, so the whole batch is treated as one type;
            // an empty array skips the check.
            String name = dataEntities[0].getDataEntityType().getName();
            if (!"pbd_mallgoods".equals(name)) {
                return;
            }
        }
        for (DynamicObject goods : dataEntities) {
            // Blank units stay out of the IN filters; the assignment loop below skips such goods
            // as well.
            if (!StringUtils.isBlank(goods.getString("ecunit"))) {
                ecUnitNames.add(goods.getString("ecunit"));
            }
        }
        // 如果需要删除，直接返回
        OperateOption option = getOption();
        // Only the presence of the variable matters, not its value; it ends the method before any
        // query or write.
        if (option.containsVariable("unitmappingdelete")) {
            return;
        }
        //清除单位映射缓存
        BusinessDataServiceHelper.removeCache(ORM.create().newDynamicObject("pmm_unitmapping").getDynamicObjectType());
        // 2.获取电商平台单位映射的info,并封装
        Map<String, Long> unitMappingMap = getUnitMappingMap(ecUnitNames);
        // 获取基础单位
        Map<String, Long> bdUnitMap = getBdUnitMap(ecUnitNames);

        // 3.回写info与商品
        List<DynamicObject> addUnitMappings = new ArrayList<>(16);
        //控制只写入一次
        Set<String> addUnitMappingKeys = new HashSet<>();


        log.info("$$$startunitMapping");
        log.info("unitMappingMap=" + SerializationUtils.toJsonString(unitMappingMap));
        log.info("bdUnitMap=" + SerializationUtils.toJsonString(bdUnitMap));

        for (DynamicObject goods : dataEntities) {
            String platform = goods.getString("source");
            String ecunit = goods.getString("ecunit");
            if (!StringUtils.isBlank(ecunit)) {
                log.info("ecunit=" + ecunit);
                // The key is built the same way as in getUnitMappingMap: platform "3" with unit
                // "box" gives "3_box", and a null source gives "null_box".
                String key = platform + "_" + ecunit;
                // With no mapping row, a base unit with exactly the same name is used as the goods
                // unit.
                if (null == unitMappingMap.get(key)) {
                    if (null != bdUnitMap.get(ecunit)) {
                        // 如果没有映射关系，但是基础数据已存在，直接使用基础数据单位
                        goods.set("unitid_id", bdUnitMap.get(ecunit));
                        log.info("unitid_id=" + bdUnitMap.get(ecunit));
                    }
                    //添加单位映射
                    if (addUnitMappingKeys.add(key)) {
                        // 新建单位映射记录
                        DynamicObject unitMappingInfo = newUnitMappingInfo(goods);
                        // With a matching base unit, the new mapping points at it and gets result
                        // "1"; otherwise it keeps the "2" from newUnitMappingInfo and has no unit.
                        if (null != bdUnitMap.get(ecunit)) {
                            // 如果没有映射关系，但是基础数据已存在，直接使用基础数据单位
                            unitMappingInfo.set("unit", bdUnitMap.get(ecunit));
                            unitMappingInfo.set("mappingresult", "1");
                        }
                        addUnitMappings.add(unitMappingInfo);
                        addUnitMappingKeys.add(key);
                    }
                } else {
                    // 已有,不为空,那商品单位也需要对应回去
                    long unitId = unitMappingMap.get(key);
                    // A stored unit of 0 counts as unmapped and falls back to the same-name base
                    // unit; any other value takes priority over the base unit.
                    if (0 == unitId) {
                        if (null != bdUnitMap.get(ecunit)) {
                            // 如果没有映射关系，但是基础数据已存在，直接使用基础数据单位
                            goods.set("unitid_id", bdUnitMap.get(ecunit));
                            log.info("unitid_id=" + bdUnitMap.get(ecunit));
                        }
                    } else {
                        goods.set("unitid_id", unitId);
                        log.info("unitid_id=" + unitId);
                    }

                }
            }
        }

        // Nothing is written when every key already had a mapping row.
        if (addUnitMappings.size() > 0) {
            SaveServiceHelper.save(addUnitMappings.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 构造单位映射信息
     */
    private DynamicObject newUnitMappingInfo(DynamicObject goods) {
        // Builds an unsaved mapping record from the goods: ecunit and name both take the goods
        // ecunit, platform takes source, and creator and modifier take the current user.
        DynamicObject unitMappingInfo = ORM.create().newDynamicObject("pmm_unitmapping");
        unitMappingInfo.set("ecunit", goods.getString("ecunit"));
        unitMappingInfo.set("platform", goods.getString("source"));
        unitMappingInfo.set("name", goods.getString("ecunit"));
        // "2" is the default result; the caller changes it to "1" when a base unit matches.
        unitMappingInfo.set("mappingresult", "2");
        unitMappingInfo.set("creator", RequestContext.get().getCurrUserId());
        unitMappingInfo.set("modifier", RequestContext.get().getCurrUserId());
        unitMappingInfo.set("createtime", TimeServiceHelper.now());
        unitMappingInfo.set("modifytime", TimeServiceHelper.now());
        unitMappingInfo.set("enable", "1");
        unitMappingInfo.set("status", "C");
        return unitMappingInfo;
    }

    /**
     * 获取基础数据的单位
     */
    private Map<String, Long> getBdUnitMap(Set<String> ecUnitNames) {
        // <电商单位名称,单位ID>
        Map<String, Long> bdUnitMap = new HashMap<>(16);
        // Matches on the exact unit name among records with enable "1" and status "C"; when two
        // rows share a name, the later one overwrites the earlier.
        QFilter qFilter = new QFilter("name", QCP.in, ecUnitNames);
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        DynamicObjectCollection bd_measureunits = QueryServiceHelper.query("bd_measureunits", "name,id", qFilter.toArray());
        for (DynamicObject row : bd_measureunits) {
            bdUnitMap.put(row.getString("name"), row.getLong("id"));
        }
        return bdUnitMap;
    }

    /**
     * 获取单位映射信息
     */
    private Map<String, Long> getUnitMappingMap(Set<String> ecUnitNames) {
        // <平台_电商单位名称,单位ID>
        Map<String, Long> unitMappingMap = new HashMap<>(16);
        // The filter covers only the unit name, and the platform is joined into the key so one
        // name can map to different units per platform; duplicate keys keep the last row.
        QFilter qFilter = new QFilter("ecunit", QCP.in, ecUnitNames);
        DynamicObjectCollection pmm_unitmapping = QueryServiceHelper.query("pmm_unitmapping", "ecunit,platform,unit", qFilter.toArray());
        for (DynamicObject row : pmm_unitmapping) {
            unitMappingMap.put(row.getString("platform") + "_" + row.getString("ecunit"), row.getLong("unit"));
        }
        return unitMappingMap;
    }
}
