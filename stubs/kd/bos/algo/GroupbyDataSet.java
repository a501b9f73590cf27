// Stand-in for the host report platform: a result set grouped by fields, a row per key in
// first-seen order, with the sums asked for.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Map<String, Object>>> groups = DataSet.group(source.getRows(), Arrays.asList(groupFields));
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        fields.addAll(sumFields);
        List<Map<String, Object>> rows = new ArrayList<>();
        groups.forEach((key, members) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.length; i++) {
                row.put(groupFields[i], key.get(i));
            }
            sumFields.forEach(field -> row.put(field, DataSet.sum(members, field)));
            rows.add(row);
        });
        return new DataSet(fields, rows);
    }
}
