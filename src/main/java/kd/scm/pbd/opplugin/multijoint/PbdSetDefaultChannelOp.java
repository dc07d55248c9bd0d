/*
 * Marks the chosen channel as default and clears the default flag on every other channel of the
 * same entity type. The validator rejects the operation when more than one record is selected.
 * After the transaction, the selected record is set as default, the other records that are
 * currently default are loaded and set to false, and both groups are saved through
 * SRMStoreDataTraceHelper.
 */
package kd.scm.pbd.opplugin.multijoint;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 设置渠道默认:
 * 1、一次只允许设置一条
 * 2、取消其他默认标识
 *
 */
public final class PbdSetDefaultChannelOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("jointchanneltype");
        e.getFieldKeys().add("iscdatasource");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                int length = getDataEntities().length;
                // With two or more records selected, every record gets the error, not only the
                // extra ones.
                if (length > 1) {
                    String message = ResManager.loadKDString("设置渠道默认数据不支持批量设置，请重新选择。", "PbdSetDefaultChannelOp_0", "scm-pbd-opplugin", new Object[]{});
                    for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                        addErrorMessage(extendedDataEntity, message);
                    }

                }

            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();

        // 取消其他默认渠道的默认标识并保存
        Set<String> channelIds = new HashSet<>(1);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("isdefault", true);
            channelIds.add(dynamicObject.getString("id"));
        }
        // Loads only records of this operation's entity type that are default and not selected.
        // For example, selecting channel 7 while channel 3 is default loads channel 3 and sets it
        // to false.
        DynamicObject[] defaultJointData = BusinessDataServiceHelper.load(billEntityType.getName(),
                "id,number,isdefault", new QFilter[]{
                        new QFilter("isdefault", "=", "1").and(new QFilter("id", "not in", channelIds))
                });
        for (DynamicObject dynamicObject : defaultJointData) {
            dynamicObject.set("isdefault", false);
        }
        // The selected records are saved first, then the records whose flag was cleared.
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
        SRMStoreDataTraceHelper.saveStoreData(defaultJointData);

    }
}
