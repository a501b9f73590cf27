// Stand-in for the host report platform: a result set, rows of named fields. Select items are
// "expr" or "expr as alias"; an expression is a field or path, 'text', a number, null, or "a - b".
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DataSet {

    private final List<String> fields;
    private final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /** The rows of both, the other's columns taken by position. */
    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows);
        for (Map<String, Object> row : other.rows) {
            Map<String, Object> aligned = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                aligned.put(fields.get(i), row.get(other.fields.get(i)));
            }
            all.add(aligned);
        }
        return new DataSet(fields, all);
    }

    public DataSet select(String select) {
        List<String[]> items = items(select);
        List<String> aliases = new ArrayList<>();
        items.forEach(item -> aliases.add(item[1]));
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            selected.add(project(items, row::get));
        }
        return new DataSet(aliases, selected);
    }

    public DataSet addField(String expression, String alias) {
        List<String> added = new ArrayList<>(fields);
        added.add(alias);
        List<Map<String, Object>> extended = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> copy = new LinkedHashMap<>(row);
            copy.put(alias, value(expression, row::get));
            extended.add(copy);
        }
        return new DataSet(added, extended);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** Splits a select list into {expression, alias} pairs; a path is its own alias. */
    public static List<String[]> items(String select) {
        List<String[]> items = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+as\\s+");
            items.add(new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim() });
        }
        return items;
    }

    public static Map<String, Object> project(List<String[]> items, Function<String, Object> source) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String[] item : items) {
            row.put(item[1], value(item[0], source));
        }
        return row;
    }

    public static Object value(String expression, Function<String, Object> source) {
        String expr = expression.trim();
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1);
        }
        if ("null".equals(expr)) {
            return null;
        }
        if (expr.matches("-?\\d+")) {
            return Long.valueOf(expr);
        }
        if (expr.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(expr);
        }
        int minus = expr.indexOf(" - ");
        if (minus > 0) {
            BigDecimal left = decimal(value(expr.substring(0, minus), source));
            BigDecimal right = decimal(value(expr.substring(minus + 3), source));
            return left == null || right == null ? null : left.subtract(right);
        }
        return source.apply(expr);
    }

    public static BigDecimal decimal(Object value) {
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** The rows grouped by the values of the fields, groups in first-seen order. */
    public static Map<List<Object>, List<Map<String, Object>>> group(List<Map<String, Object>> rows, List<String> fields) {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            fields.forEach(field -> key.add(row.get(field)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /** The sum of a field over rows, nulls skipped. */
    public static BigDecimal sum(List<Map<String, Object>> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            BigDecimal value = decimal(row.get(field));
            sum = value == null ? sum : sum.add(value);
        }
        return sum;
    }
}
