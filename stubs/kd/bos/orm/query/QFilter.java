package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the host platform's query filter: "=", "in" and "not in" on a dotted path through
 * references and entry rows, compared by text, joined with "and". A path through entry rows
 * matches when any row matches.
 */
public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject record) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.matches(record)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(DynamicObject record) {
        List<Object> found = resolve(record, property);
        Set<String> texts = texts();
        boolean matched;
        switch (compare) {
            case "=":
                // Values are compared here as their text, and any compare other than "=", "in" and
                // "not in" throws, whereas the platform's filter also accepts comparisons such as
                // ">" and "like".
                matched = found.stream().anyMatch(v -> Objects.equals(MemoryStore.text(v), MemoryStore.text(value)));
                break;
            case "in":
                matched = found.stream().anyMatch(v -> texts.contains(MemoryStore.text(v)));
                break;
            case "not in":
                matched = found.stream().noneMatch(v -> texts.contains(MemoryStore.text(v)));
                break;
            default:
                throw new UnsupportedOperationException("compare " + compare + " is not supported");
        }
        return matched && ands.stream().allMatch(filter -> filter.matches(record));
    }

    private Set<String> texts() {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        Set<String> texts = new HashSet<>();
        values.forEach(v -> texts.add(MemoryStore.text(v)));
        return texts;
    }

    /** Every value at the dotted path, one per entry row that the path goes through. */
    public static List<Object> resolve(DynamicObject record, String path) {
        List<Object> found = new ArrayList<>();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = record.get(head);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                found.addAll(dot < 0 ? List.of(row) : resolve(row, path.substring(dot + 1)));
            }
        } else if (dot < 0 || value == null) {
            found.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } else {
            DynamicObject reference = "id".equals(path.substring(dot + 1)) ? null : record.getDynamicObject(head);
            found.addAll(reference == null ? Collections.singletonList(record.get(path)) : resolve(reference, path.substring(dot + 1)));
        }
        return found;
    }
}
