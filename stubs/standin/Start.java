/*
 * Runs one scenario from the JSON file named by the first argument and prints its outcome as
 * pretty JSON. run first empties the memory store, cache, database and index server, starts the
 * index server and puts its address in the property pbd.es.url, then seeds records, app
 * parameters, SQL statements and indices in that order. It then runs either the upgrade class
 * named by "upgrade" or the operation, turning a runtime failure of the upgrade into an error
 * result. Last it gathers the stored records, cache, indices and the rows of each query. main
 * stops the index server even when run throws.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.MemoryStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Stand-in of the host platform's part in running this project: it reads one JSON input, seeds
 * the stand-in (records per entity, app parameters, SQL, search indices), runs one operation
 * through OperationServiceHelper.executeOperate, or one upgrade service class, and prints the
 * result, the stored records, the cache, the search indices and the results of the input's
 * queries as JSON. Input:
 * {"records": {entity: [record]}, "parameters": {app: {key: value}}, "sql": [statement],
 *  "indices": {index: content}, "operation": {"entity": e, "key": k, "records": [record] | "ids": [id],
 *  "option": {name: value}} | "upgrade": class, "queries": [select]}
 */
public final class Start {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        try {
            System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(run(Files.readString(Path.of(args[0])))));
        } finally {
            SearchIndexServer.stop();
        }
    }

    public static ObjectNode run(String inputJson) throws Exception {
        JsonNode input = MAPPER.readTree(inputJson);
        MemoryStore.clear();
        CacheFactory.clear();
        DB.reset();
        SearchIndexServer.clear();
        System.setProperty("pbd.es.url", SearchIndexServer.start());
        input.path("records").properties().forEach(entity -> entity.getValue()
                .forEach(record -> MemoryStore.put(toRecord(entity.getKey(), record))));
        input.path("parameters").properties().forEach(app -> {
            AppParam appParam = new AppParam();
            appParam.setAppId(app.getKey());
            appParam.setViewType("15");
            appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
            SystemParamServiceHelper.saveAppParameter(appParam, MAPPER.convertValue(app.getValue(), Map.class));
        });
        input.path("sql").forEach(sql -> DB.execute(new DBRoute("scm"), sql.asText(), null));
        input.path("indices").properties().forEach(index -> SearchIndexServer.seed(index.getKey(), index.getValue()));

        ObjectNode output = MAPPER.createObjectNode();
        output.set("result", MAPPER.valueToTree(input.has("upgrade") ? upgrade(input.get("upgrade").asText())
                : operate(input.path("operation"))));
        output.set("records", MAPPER.valueToTree(MemoryStore.dump()));
        output.set("cache", MAPPER.valueToTree(CacheFactory.dump()));
        output.set("indices", MAPPER.valueToTree(SearchIndexServer.dump()));
        List<Object> queries = new ArrayList<>();
        for (JsonNode sql : input.path("queries")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (DataSet dataSet = DB.queryDataSet("start", new DBRoute("scm"), sql.asText(), null)) {
                dataSet.forEach(row -> rows.add(row.toMap()));
            }
            queries.add(rows);
        }
        output.set("queries", MAPPER.valueToTree(queries));
        return output;
    }

    private static Map<String, Object> operate(JsonNode operation) {
        String entity = operation.path("entity").asText();
        OperateOption option = OperateOption.create();
        operation.path("option").properties().forEach(variable -> option.setVariableValue(variable.getKey(), variable.getValue().asText()));
        OperationResult result;
        if (operation.has("ids")) {
            result = OperationServiceHelper.executeOperate(operation.path("key").asText(), entity,
                    MAPPER.convertValue(operation.get("ids"), Object[].class), option);
        } else {
            List<DynamicObject> records = new ArrayList<>();
            operation.path("records").forEach(record -> records.add(toRecord(entity, record)));
            result = OperationServiceHelper.executeOperate(operation.path("key").asText(), entity,
                    records.toArray(new DynamicObject[0]), option);
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("success", result.isSuccess());
        printed.put("message", result.getMessage());
        printed.put("successPkIds", result.getSuccessPkIds());
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(error -> errors.add(error.getMessage()));
        printed.put("errors", errors);
        return printed;
    }

    private static Object upgrade(String className) throws ReflectiveOperationException {
        IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        try {
            return service.beforeExecuteSqlWithResult("", "", "scm", "");
        } catch (RuntimeException e) {
            UpgradeResult failed = new UpgradeResult();
            failed.setErrorInfo(e.getMessage());
            return failed;
        }
    }

    private static DynamicObject toRecord(String entity, JsonNode values) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    private static DynamicObject fill(DynamicObject record, JsonNode values) {
        values.properties().forEach(field -> {
            JsonNode value = field.getValue();
            if (value.isArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                value.forEach(row -> fill(rows.addNew(), row));
            } else {
                record.set(field.getKey(), value.isObject() ? value.toString() : MAPPER.convertValue(value, Object.class));
            }
        });
        return record;
    }
}
