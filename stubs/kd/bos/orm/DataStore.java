// Stand-in for the host report platform: the in-memory database behind the query helpers, loaded
// from JSON {"entity": [record, ...]}. In a record "entity:id" refers to another record, "yyyy-MM-dd"
// is a date, an array of objects is an entry collection, whole numbers are Long, decimals BigDecimal.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataStore {

    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    /** Adds the entities of the JSON text, replacing those of the same name. */
    public static void load(String json) {
        JSONObject data = JSON.parseObject(json);
        List<Object[]> references = new ArrayList<>();
        for (String entity : data.keySet()) {
            Map<String, DynamicObject> records = new LinkedHashMap<>();
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject object = toObject(entity, (JSONObject) record, references);
                records.put(String.valueOf(object.getPkValue()), object);
            }
            ENTITIES.put(entity, records);
        }
        for (Object[] reference : references) {
            String[] target = ((String) reference[2]).split(":");
            ((DynamicObject) reference[0]).set((String) reference[1], get(target[0], target[1]));
        }
    }

    public static List<DynamicObject> records(String entity) {
        Map<String, DynamicObject> records = ENTITIES.get(entity);
        return records == null ? Collections.emptyList() : new ArrayList<>(records.values());
    }

    /** The record of that pk; pks match by their text, so 1 and 1L find the same record. */
    public static DynamicObject get(String entity, Object pk) {
        Map<String, DynamicObject> records = ENTITIES.get(entity);
        return records == null || pk == null ? null : records.get(String.valueOf(pk));
    }

    private static DynamicObject toObject(String entity, JSONObject json, List<Object[]> references) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> property : json.entrySet()) {
            Object value = property.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (Object entry : (JSONArray) value) {
                    entries.add(toObject(property.getKey(), (JSONObject) entry, references));
                }
                value = entries;
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            } else if (value instanceof Number && !(value instanceof Long) && !(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString());
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
                value = parseDate((String) value);
            } else if (value instanceof String && ((String) value).matches("[a-z_]+:\\w+")) {
                references.add(new Object[] { object, property.getKey(), value });
            }
            object.set(property.getKey(), value);
        }
        return object;
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
