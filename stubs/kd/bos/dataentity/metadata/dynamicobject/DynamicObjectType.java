package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * Stand-in of the host platform's data entity type: a name and the field metadata read from
 * metadata/&lt;entity&gt;.json. An entry's type reads the fields named "&lt;entry&gt;.&lt;field&gt;".
 */
public class DynamicObjectType {
    private final String name;
    private final JsonNode fields;
    private final String prefix;

    public DynamicObjectType(String name, JsonNode fields, String prefix) {
        this.name = name;
        this.fields = fields;
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String field) {
        JsonNode node = fields.get(prefix + field);
        if (node == null) {
            return null;
        }
        LocaleString displayName = new LocaleString(node.path("name").asText(field));
        if (!node.has("combo")) {
            return new DynamicProperty(displayName);
        }
        List<ValueMapItem> items = new ArrayList<>();
        for (Map.Entry<String, JsonNode> item : node.get("combo").properties()) {
            items.add(new ValueMapItem(item.getKey(), new LocaleString(item.getValue().asText())));
        }
        return new ComboProp(displayName, items);
    }

    /** The entity that the field refers to, or null when the field is no reference. */
    public String getReference(String field) {
        JsonNode node = fields.get(prefix + field);
        return node == null ? null : node.path("ref").textValue();
    }

    /** The field's default value as text, or null. */
    public String getDefaultValue(String field) {
        return fields.path(prefix + field).path("default").textValue();
    }

    public List<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        fields.fieldNames().forEachRemaining(field -> {
            if (field.startsWith(prefix) && field.indexOf('.', prefix.length()) < 0) {
                names.add(field.substring(prefix.length()));
            }
        });
        return names;
    }

    public DynamicObjectType getEntryType(String entry) {
        return new DynamicObjectType(entry, fields, prefix + entry + ".");
    }
}
