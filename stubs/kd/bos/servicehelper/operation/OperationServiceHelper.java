package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the host platform's operation engine. It runs an entity's operation as its metadata
 * declares it: the bound plug-ins' events in the host's order, the validators, then the
 * operation type's own work (save, delete, enable, disable, audit, donothing).
 */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = MemoryStore.find(entity, id);
            if (record == null) {
                OperationResult result = new OperationResult();
                fail(result, id, "no " + entity + " record with id " + id);
                return result;
            }
            records.add(record);
        }
        return executeOperate(operationKey, entity, records.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JsonNode operation = type.getOperation(operationKey);
        OperateOption options = option == null ? OperateOption.create() : option;
        try {
            if (operation == null) {
                throw new IllegalStateException(entity + " has no operation " + operationKey);
            }
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (JsonNode plugin : operation.path("plugins")) {
                AbstractOperationServicePlugIn instance = (AbstractOperationServicePlugIn) instantiate(plugin.asText());
                instance.initialize(type, options, result);
                plugins.add(instance);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
            List<DynamicObject> batch = new ArrayList<>(List.of(dataEntities));
            if (!"true".equals(options.getVariableValue("ignoreValidation"))) {
                validate(operation, plugins, batch, result);
            }
            if (batch.isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            DynamicObject[] data = batch.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    fail(result, null, before.getCancelMessage());
                    return result;
                }
            }
            plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data)));
            // Records are written one at a time with no transaction here, so an exception midway
            // leaves the records already written in the store, whereas the platform rolls the
            // operation's transaction back.
            doWork(operation.path("type").asText(), data);
            plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data)));
            for (DynamicObject record : data) {
                result.getSuccessPkIds().add(record.getPkValue());
            }
            result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data)));
        } catch (RuntimeException e) {
            fail(result, null, e.getMessage());
        }
        return result;
    }

    private static void validate(JsonNode operation, List<AbstractOperationServicePlugIn> plugins,
                                 List<DynamicObject> batch, OperationResult result) {
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (JsonNode validator : operation.path("validators")) {
            addValidators.getValidators().add((AbstractValidator) instantiate(validator.asText()));
        }
        plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
        ExtendedDataEntity[] entities = batch.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(entities);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, StringBuilder> error : validator.getErrors().entrySet()) {
                DynamicObject record = error.getKey().getDataEntity();
                batch.remove(record);
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(record.getPkValue(), error.getValue().toString()));
            }
        }
    }

    private static void doWork(String operationType, DynamicObject[] data) {
        for (DynamicObject record : data) {
            switch (operationType) {
                case "save":
                    break;
                case "delete":
                    MemoryStore.remove(record.getDataEntityType().getName(), record.getPkValue());
                    continue;
                case "enable":
                case "disable":
                    record.set("enable", "enable".equals(operationType) ? "1" : "0");
                    break;
                case "audit":
                    record.set("status", "C");
                    break;
                case "donothing":
                    continue;
                default:
                    throw new IllegalStateException("operation type " + operationType + " is not supported");
            }
            MemoryStore.put(record);
        }
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class " + className + " can't be made: " + e, e);
        }
    }

    private static void fail(OperationResult result, Object pkValue, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pkValue, message));
    }
}
