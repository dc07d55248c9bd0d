package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in of the host platform's operation validator: it checks the records of the batch and
 * collects an error message per failing record.
 */
public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, StringBuilder> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        StringBuilder text = errors.computeIfAbsent(dataEntity, entity -> new StringBuilder());
        text.append(text.length() > 0 ? "\n" : "").append(message);
    }

    public Map<ExtendedDataEntity, StringBuilder> getErrors() {
        return errors;
    }
}
