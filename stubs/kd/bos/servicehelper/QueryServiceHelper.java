// Stand-in for the host report platform: queries on the in-memory database. A row per record, or
// per entry when a selected, filtered or ordering path goes through "entrys."; a path that ends on
// a reference gives its pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : queryDataSet(entity, entity, select, filters, null).getRows()) {
            DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
            row.forEach(object::set);
            result.add(object);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        List<QFilter> filterList = filters == null ? Collections.emptyList() : Arrays.asList(filters);
        boolean onEntries = select.contains("entrys.") || (orderBy != null && orderBy.contains("entrys."))
                || filterList.stream().anyMatch(QFilter::onEntries);
        List<DynamicObject[]> matches = new ArrayList<>();
        for (DynamicObject record : DataStore.records(entity)) {
            List<DynamicObject> entries = onEntries ? (DynamicObjectCollection) record.get("entrys") : Collections.singletonList(null);
            for (DynamicObject entry : entries == null ? Collections.<DynamicObject>emptyList() : entries) {
                if (filterList.stream().allMatch(f -> f.test(record, entry))) {
                    matches.add(new DynamicObject[] { record, entry });
                }
            }
        }
        if (orderBy != null) {
            // Sorted by the last path first; the sort is stable, so the first path leads.
            String[] paths = orderBy.split(",");
            for (int i = paths.length - 1; i >= 0; i--) {
                String path = paths[i].trim();
                matches.sort(Comparator.comparing(m -> QFilter.resolve(m[0], m[1], path), QFilter::compare));
            }
        }
        List<String[]> items = DataSet.items(select);
        List<String> aliases = new ArrayList<>();
        items.forEach(item -> aliases.add(item[1]));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject[] match : matches) {
            rows.add(DataSet.project(items, path -> QFilter.resolve(match[0], match[1], path)));
        }
        return new DataSet(aliases, rows);
    }
}
