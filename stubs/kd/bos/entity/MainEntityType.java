package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host platform's entity metadata: the fields and the operations of
 * metadata/&lt;entity&gt;.json.
 */
public class MainEntityType extends DynamicObjectType {
    private final JsonNode operations;

    public MainEntityType(String name, JsonNode metadata) {
        super(name, metadata.path("fields"), "");
        this.operations = metadata.path("operations");
    }

    /** The operation's name, type, plug-in and validator classes, or null when it has none. */
    public JsonNode getOperation(String key) {
        return operations.get(key);
    }

    /** Operation key to operation name, in the order of the metadata. */
    public Map<String, String> getOperationNames() {
        Map<String, String> names = new LinkedHashMap<>();
        operations.properties().forEach(op -> names.put(op.getKey(), op.getValue().path("name").asText(op.getKey())));
        return names;
    }
}
