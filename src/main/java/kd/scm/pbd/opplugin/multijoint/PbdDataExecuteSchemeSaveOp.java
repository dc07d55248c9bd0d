/*
 * Checks execution schemes on save and, after the save commits, rebuilds the enabled operation
 * rule lists through PbdDataExecuteSchemeOperateHelper. The validator enforces two rules per
 * record. A scheme whose execution type is an operation event needs both an operation key and an
 * execution interface. A scheme whose service type is plugin must have every entry's configured
 * plugin class resolvable. Failures are attached to the record being checked through
 * addErrorMessage.
 */
package kd.scm.pbd.opplugin.multijoint;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.helper.multisystemjoint.param.ScMultiPluginParamArgs;

/**
 * 数据交换平台-执行方案保存，
 * 填充已执行方案至声明式消息规则组件
 * 执行方案插件检查
 */
public final class PbdDataExecuteSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded for the validator and the helper; executeservice must be present
        // for executeservice.servicetype to be read.
        e.getFieldKeys().add("executetype");
        e.getFieldKeys().add("operatekey");
        e.getFieldKeys().add("executeinterface");
        e.getFieldKeys().add("executeservice");
        e.getFieldKeys().add("executeplugin");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous validator checks each record on its own, and each error it adds belongs to
        // that record only.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();

                    // 执行类型为操作事件
                    String executetype = dataEntity.getString("executetype");
                    if ("operateevent".equals(executetype)) {
                        String operatekey = dataEntity.getString("operatekey");
                        String executeinterface = dataEntity.getString("executeinterface");
                        // Null and empty strings are treated alike. If either field is missing,
                        // one message is produced that names both fields, followed by a localized
                        // suffix.
                        if (operatekey == null || operatekey.isEmpty()
                                || executeinterface == null || executeinterface.isEmpty()) {

                            StringBuilder message = new StringBuilder();
                            // 操作标识
                            DynamicProperty operatekeyPro = dynamicObjectType.getProperty("operatekey");
                            // 业务实体，插入式编码
                            DynamicProperty executeinterfacePro = dynamicObjectType.getProperty("executeinterface");

                            message.append(operatekeyPro.getDisplayName().getLocaleValue())
                                    .append("、")
                                    .append(executeinterfacePro.getDisplayName().getLocaleValue())
                                    .append("，")
                                    .append(ResManager.loadKDString("等字段没有录入数据。", "PbdDataExecuteSchemeSaveOp_0",
                                            "scm-pbd-opplugin", new Object[0]));
                            addErrorMessage(extendedDataEntity, message.toString());
                        }
                    }
                    // 服务类型为自定义插件，检查插件
                    String servicetype = dataEntity.getString("executeservice.servicetype");
                    // The service type is read through the executeservice reference; any type
                    // other than plugin skips the plugin check.
                    if ("plugin".equals(servicetype)) {
                        StringBuilder pluginCheckMessage = new StringBuilder();
                        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                        // Every entry row is checked, and all failures are joined into one message
                        // for the record instead of stopping at the first.
                        for (DynamicObject row : entryentity) {
                            String executeServiceConfig = row.getString("executeserviceconfig");
                            ScMultiPluginParamArgs scMultipluginParamArgs;
                            try {
                                // Parses the row's JSON config into ScMultiPluginParamArgs, then
                                // resolves its executePlugin class name with
                                // TypesContainer.getOrRegister. Any exception from parsing or
                                // resolving becomes part of the message through its localized
                                // text.
                                scMultipluginParamArgs = SerializationUtils.fromJsonString(executeServiceConfig, ScMultiPluginParamArgs.class);
                                String pluginId = scMultipluginParamArgs.getExecutePlugin();
                                TypesContainer.getOrRegister(pluginId);
                            } catch (Exception ex) {
                                pluginCheckMessage.append(ResManager.loadKDString("插件部署检查失败，{0}",
                                        "PbdDataExecuteSchemeSaveOp_1", "scm-pbd-opplugin",
                                        new Object[]{ex.getLocalizedMessage()}));
                            }
                        }

                        if (pluginCheckMessage.length() > 0) {
                            addErrorMessage(extendedDataEntity, pluginCheckMessage.toString());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        super.afterExecuteOperationTransaction(e);

        // Runs after the transaction, so the helper's query sees the saved scheme's enable state
        // and operation key.
        PbdDataExecuteSchemeOperateHelper.assembleOpBizRule(e.getDataEntities());

    }
}
