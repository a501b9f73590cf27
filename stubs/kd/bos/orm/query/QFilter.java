// Stand-in for the host report platform: a query condition on a property path, and its and-ed
// conditions. A path is dotted through references and the entry collection "entrys"; a record
// compares by its pk, numbers by value, and a path that is a number literal is that number.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether a path of this filter or of its and-ed ones goes through the entries. */
    public boolean onEntries() {
        return property.startsWith("entrys.") || ands.stream().anyMatch(QFilter::onEntries);
    }

    /** Tests a record, or one of its entries when entry is given. */
    public boolean test(DynamicObject record, DynamicObject entry) {
        Object actual = resolve(record, entry, property);
        boolean matched;
        switch (cp) {
            case QCP.equals:
                matched = compare(actual, value) == 0;
                break;
            case QCP.in:
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                matched = values != null && values.stream().anyMatch(v -> compare(actual, v) == 0);
                break;
            case QCP.large_equals:
                matched = actual != null && compare(actual, value) >= 0;
                break;
            case QCP.less_than:
                matched = actual != null && compare(actual, value) < 0;
                break;
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
        return matched && ands.stream().allMatch(f -> f.test(record, entry));
    }

    /** The value of a path on a record, or on its entry for a path through "entrys."; a record gives its pk. */
    public static Object resolve(DynamicObject record, DynamicObject entry, String path) {
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(path);
        }
        String[] parts = path.split("\\.");
        Object current = record;
        int start = 0;
        if (entry != null && "entrys".equals(parts[0])) {
            current = entry;
            start = 1;
        }
        for (int i = start; i < parts.length && current != null; i++) {
            current = current instanceof DynamicObject ? ((DynamicObject) current).get(parts[i]) : null;
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    /** Orders two values: null first, records by pk, numbers by value, else by their natural order or text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
