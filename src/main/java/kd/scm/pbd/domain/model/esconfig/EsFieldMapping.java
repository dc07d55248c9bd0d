/*
 * Reads one entry row of an ES config together with its esmapping record and serves three jobs:
 * toProperty builds the field's index mapping, selectFields names the entity fields to load, and
 * valueOf turns a loaded record into the field's document value. A nested field names its entry
 * collection in mappingfield and its sub-fields as a comma list in nests. All three jobs read that
 * list through nestNames, so the mapping, the load and the documents use the same sub-field names.
 */
package kd.scm.pbd.domain.model.esconfig;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * One field of an ES index: an entry row of the config and its esmapping.
 */
public class EsFieldMapping {
    /**
     * The same pattern serves as the date mapping's format and as the text that plain writes for
     * Date values, so stored dates match the index format.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final boolean primaryKey;
    private final String number;
    private final String dataType;
    private final String mappingField;
    private final boolean withPinyin;
    private final String nests;
    private final String tokenizerType;
    private final BigDecimal boost;
    private final boolean aggs;

    public EsFieldMapping(DynamicObject row) {
        // The row must reference an esmapping; when it is null, the getString calls below throw.
        DynamicObject mapping = row.getDynamicObject("esmapping");
        this.primaryKey = row.getBoolean("isprimarykey");
        this.number = mapping.getString("number");
        this.dataType = mapping.getString("datatype");
        this.mappingField = mapping.getString("mappingfield");
        this.withPinyin = mapping.getBoolean("withpinyin");
        this.nests = mapping.getString("nests");
        this.tokenizerType = mapping.getString("estokenizertype");
        // A blank boost stays null, and toProperty then leaves it out; text such as "2.5" becomes
        // a BigDecimal, and text that is not a number throws NumberFormatException here.
        this.boost = StringUtils.isBlank(mapping.getString("boost")) ? null : new BigDecimal(mapping.getString("boost"));
        this.aggs = mapping.getBoolean("aggs");
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public String getNumber() {
        return number;
    }

    /** The field's ES property: its type and the options its esmapping sets. */
    public Map<String, Object> toProperty() {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", dataType);
        if (StringUtils.isNotBlank(tokenizerType)) {
            property.put("analyzer", tokenizerType);
        }
        if ("date".equals(dataType)) {
            property.put("format", DATE_FORMAT);
        }
        // A zero boost is left out of the mapping in the same way as a missing one.
        if (boost != null && boost.signum() != 0) {
            property.put("boost", boost);
        }
        // The pinyin and raw sub-fields are collected first and attached only when at least one
        // exists, so a field with neither gets no fields key.
        Map<String, Object> fields = new LinkedHashMap<>();
        if (withPinyin) {
            fields.put("pinyin", Map.of("type", "text", "analyzer", "pinyin"));
        }
        // The keyword copy raw is added only when aggs is set on a text field; aggs on any other
        // type adds nothing.
        if (aggs && "text".equals(dataType)) {
            fields.put("raw", Map.of("type", "keyword"));
        }
        if (!fields.isEmpty()) {
            property.put("fields", fields);
        }
        // Each nest becomes a keyword sub-property; e.g. nests "code, name" gives properties code
        // and name, both of type keyword.
        if ("nested".equals(dataType)) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (String nest : nestNames()) {
                properties.put(nest, Map.of("type", "keyword"));
            }
            property.put("properties", properties);
        }
        return property;
    }

    /** The fields of the index entity that valueOf reads: the mapping field, or each nest of its entry rows. */
    public List<String> selectFields() {
        // A plain field loads only its mapping field; a nested one loads each nest through the
        // collection, e.g. mappingfield entry with nests code,name gives entry.code and
        // entry.name.
        if (!"nested".equals(dataType)) {
            return List.of(mappingField);
        }
        List<String> fields = new ArrayList<>();
        nestNames().forEach(nest -> fields.add(mappingField + "." + nest));
        return fields;
    }

    /** The field's value in a record's document; a nested field gives one object per entry row. */
    public Object valueOf(DynamicObject record) {
        if (!"nested".equals(dataType)) {
            return plain(record.get(mappingField));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each entry row gives one map keyed by nest name, so two rows give a list of two maps and
        // an empty collection gives an empty list.
        for (DynamicObject row : record.getDynamicObjectCollection(mappingField)) {
            Map<String, Object> nested = new LinkedHashMap<>();
            for (String nest : nestNames()) {
                nested.put(nest, plain(row.get(nest)));
            }
            rows.add(nested);
        }
        return rows;
    }

    private List<String> nestNames() {
        List<String> names = new ArrayList<>();
        // Splits on commas, trims each part and drops blank ones, so " a, ,b" gives [a, b] and a
        // blank nests gives an empty list.
        for (String nest : StringUtils.isBlank(nests) ? new String[0] : nests.split(",")) {
            if (StringUtils.isNotBlank(nest)) {
                names.add(nest.trim());
            }
        }
        return names;
    }

    /**
     * Reduces a value to something JSON can carry: a referenced record becomes its primary key, a
     * Date becomes text in DATE_FORMAT, a Character becomes a one-letter string, and anything else
     * passes through unchanged.
     */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            // A new formatter is made on each call, because SimpleDateFormat instances are not
            // thread-safe to share.
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value instanceof Character ? value.toString() : value;
    }
}
