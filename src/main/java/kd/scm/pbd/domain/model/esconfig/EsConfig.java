package kd.scm.pbd.domain.model.esconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * An ES index configuration: which records of which entity go into which index, with which fields.
 */
public class EsConfig {
    private final String number;
    private final String region;
    private final String indexEntity;
    private final String filterCondition;
    private final String indexKey;
    private final EsConfig parent;
    private final boolean handleByParent;
    private final List<EsFieldMapping> mappings = new ArrayList<>();

    public EsConfig(DynamicObject config) {
        this.number = config.getString("number");
        this.region = config.getString("region");
        this.indexEntity = config.getString("indexentity.number");
        this.filterCondition = config.getString("filtercondition");
        this.indexKey = config.getString("indexkey");
        DynamicObject parentConfig = config.getDynamicObject("parentesconfig");
        // Building the parent builds its own parent in turn, so the whole chain up to the root
        // config is loaded here.
        this.parent = parentConfig == null ? null : new EsConfig(parentConfig);
        this.handleByParent = config.getBoolean("ishandlebyparent");
        // The mappings keep the order of the entry rows. That order sets the order of the document
        // fields and of the index properties.
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            mappings.add(new EsFieldMapping(row));
        }
    }

    /** True when the parent config handles this one: its fields go into the parent's index. */
    public boolean isUpdate() {
        // Both the flag and a parent are needed. With the flag but no parent, the config keeps
        // writing its own index.
        return handleByParent && parent != null;
    }

    public String getRegion() {
        return region;
    }

    public String getIndexEntity() {
        return indexEntity;
    }

    public EsConfig getParent() {
        return parent;
    }

    public List<EsFieldMapping> getMappings() {
        return mappings;
    }

    /** The index key, or the config's number when no key is set. */
    public String getIndexName() {
        // Config number "supplier" with a blank key gives the index "supplier".
        return StringUtils.isBlank(indexKey) ? number : indexKey;
    }

    /** The filter condition, a JSON object of field = value, as filters; none when it is blank. */
    public QFilter[] getFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(filterCondition)) {
            try {
                // Each top-level property becomes an equality filter on its text, so
                // {"status":"C","enable":1} gives status = "C" and enable = "1". An object or
                // array value gives empty text, and a JSON array or scalar adds no filter.
                new ObjectMapper().readTree(filterCondition).properties()
                        .forEach(field -> filters.add(new QFilter(field.getKey(), "=", field.getValue().asText())));
            } catch (JsonProcessingException e) {
                // Malformed JSON stops the operation, with the config number and the parser's
                // message in the error.
                throw new KDBizException(ResManager.loadKDString("ES配置{0}的过滤条件不是JSON对象：{1}", "EsConfig_0",
                        "scm-pbd-domain", new Object[]{number, e.getOriginalMessage()}));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The fields of the index entity that the documents read: id and each mapping's fields. */
    public String getSelectProperties() {
        // id comes first and duplicates are dropped: mappings on name and on tags with nests "a,b"
        // give "id,name,tags.a,tags.b".
        Set<String> fields = new LinkedHashSet<>(List.of("id"));
        mappings.forEach(mapping -> fields.addAll(mapping.selectFields()));
        return String.join(",", fields);
    }

    /** The record's document: each mapping's number with its value. */
    public Map<String, Object> toDocument(DynamicObject record) {
        Map<String, Object> document = new LinkedHashMap<>();
        // The keys are mapping numbers, not entity field names. When two mappings share a number,
        // the later value wins.
        mappings.forEach(mapping -> document.put(mapping.getNumber(), mapping.valueOf(record)));
        return document;
    }

    /** The id of a document made by toDocument: the value of the primary key mapping. */
    public Object documentId(Map<String, Object> document) {
        for (EsFieldMapping mapping : mappings) {
            if (mapping.isPrimaryKey()) {
                return document.get(mapping.getNumber());
            }
        }
        // Without a primary-key mapping no bulk line can carry an _id, so the operation stops
        // here.
        throw new KDBizException(ResManager.loadKDString("ES配置{0}没有主键映射。", "EsConfig_1", "scm-pbd-domain",
                new Object[]{number}));
    }
}
