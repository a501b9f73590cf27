// Stand-in for the host report platform: the model of a report's filter panel. A multi-basedata
// field keeps entries holding their record under "fbasedataid" and takes ids, arrays, lists or
// records; a basedata field keeps the record and takes its id; a date field takes a Date, millis or
// yyyy-MM-dd. setValue tells the listener (the form plug-in) of the change.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

public class ReportModel implements IDataModel {

    private final DynamicObjectType type;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Consumer<PropertyChangedArgs> listener;

    public ReportModel(String formId, Collection<FieldProp> fields, Map<String, Object> defaults, Consumer<PropertyChangedArgs> listener) {
        this.type = new DynamicObjectType(formId);
        this.listener = listener;
        for (FieldProp field : fields) {
            this.fields.put(field.getName(), field);
            values.put(field.getName(), convert(field, defaults.get(field.getName())));
        }
    }

    public Collection<FieldProp> getFields() {
        return fields.values();
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        FieldProp field = fields.get(name);
        values.put(name, convert(field, value));
        listener.accept(new PropertyChangedArgs(field));
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The value a query's filter item gets: a multi-basedata field gives its records, null when empty. */
    public Object getFilterValue(String name) {
        Object value = values.get(name);
        if (!"multi-basedata".equals(fields.get(name).getType())) {
            return value;
        }
        DynamicObjectCollection records = new DynamicObjectCollection();
        ((DynamicObjectCollection) value).forEach(entry -> records.add(entry.getDynamicObject("fbasedataid")));
        return records.isEmpty() ? null : records;
    }

    private static Object convert(FieldProp field, Object value) {
        switch (field.getType()) {
            case "multi-basedata":
                DynamicObjectCollection entries = new DynamicObjectCollection();
                Collection<?> items = value == null ? Collections.emptyList()
                        : value instanceof Object[] ? Arrays.asList((Object[]) value)
                        : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
                for (Object item : items) {
                    DynamicObject record = record(field.getEntity(), item);
                    if (record != null) {
                        DynamicObject entry = new DynamicObject(new DynamicObjectType(field.getName()));
                        entry.set("fbasedataid", record);
                        entries.add(entry);
                    }
                }
                return entries;
            case "basedata":
                return record(field.getEntity(), value);
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue())
                        : value instanceof String ? DataStore.parseDate((String) value) : value;
            default:
                return value;
        }
    }

    private static DynamicObject record(String entity, Object value) {
        return value == null || value instanceof DynamicObject ? (DynamicObject) value : DataStore.get(entity, value);
    }
}
