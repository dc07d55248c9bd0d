package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's queries over the in-memory store: rows with the selected names
 * ("a.b alias" renames), a reference giving its key, one row per entry row when an entry field is
 * selected, ordered by one field.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        for (Map<String, Object> columns : rows(entity, selectFields, filters, null)) {
            DynamicObject row = result.addNew();
            columns.forEach(row::set);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        rows(entity, selectFields, filters, orderBy).forEach(columns -> rows.add(new Row(columns)));
        return new DataSet(rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return MemoryStore.all(entity).stream().anyMatch(record -> QFilter.matchesAll(filters, record));
    }

    private static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            columns.add(new String[]{pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
        }
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject record : MemoryStore.all(entity)) {
            String entry = null;
            for (String[] column : columns) {
                String head = column[0].split("\\.")[0];
                entry = record.get(head) instanceof DynamicObjectCollection ? head : entry;
            }
            List<DynamicObject> joined = new ArrayList<>();
            if (entry == null) {
                joined.add(record);
            }
            for (int i = 0; entry != null && i < record.getDynamicObjectCollection(entry).size(); i++) {
                DynamicObject oneRow = record.copy();
                DynamicObjectCollection rows = oneRow.getDynamicObjectCollection(entry);
                rows.retainAll(List.of(rows.get(i)));
                joined.add(oneRow);
            }
            joined.stream().filter(candidate -> QFilter.matchesAll(filters, candidate)).forEach(matched::add);
        }
        // The whole trimmed text is taken as one field path, ascending only, so "a desc" or "a, b"
        // is not understood here, unlike the platform's query, which takes a list of fields each
        // with asc or desc.
        if (orderBy != null && !orderBy.isBlank()) {
            matched.sort(Comparator.comparing(record -> QFilter.resolve(record, orderBy.trim()).get(0),
                    Comparator.nullsFirst(QueryServiceHelper::compare)));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : matched) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(column -> row.put(column[1], QFilter.resolve(record, column[0]).get(0)));
            rows.add(row);
        }
        return rows;
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        return MemoryStore.text(left).compareTo(MemoryStore.text(right));
    }
}
