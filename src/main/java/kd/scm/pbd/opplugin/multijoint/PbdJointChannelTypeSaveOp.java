/*
 * On saving a joint channel type, tries to resolve the configured factory class name through
 * TypesContainer.getOrRegister. If that throws, the record is rejected with a localized message
 * carrying the exception's text.
 */
package kd.scm.pbd.opplugin.multijoint;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 数据交换平台-集成渠道类型保存，验证集成渠道类
 */
public final class PbdJointChannelTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loaded so that the validator can read the class name from each record.
        e.getFieldKeys().add("jointchannelfactoryclass");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String jointChannelFactoryClass = dataEntity.getString("jointchannelfactoryclass");
                    // A new builder for each record keeps one record's failure from reaching
                    // another.
                    StringBuilder pluginCheckMessage = new StringBuilder();
                    try {
                        // The check only tests whether the type can be resolved; the returned type
                        // is discarded, and any exception is caught below.
                        TypesContainer.getOrRegister(jointChannelFactoryClass);
                    } catch (Exception ex) {
                        pluginCheckMessage.append(ResManager.loadKDString("插件部署检查失败，{0}",
                                "PbdJointChannelTypeSaveOp_0", "scm-pbd-opplugin",
                                new Object[]{ex.getLocalizedMessage()}));
                    }

                    if (pluginCheckMessage.length() > 0) {
                        addErrorMessage(extendedDataEntity, pluginCheckMessage.toString());
                    }

                }
            }
        });
    }
}
