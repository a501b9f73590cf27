// Stand-in for the host report platform: the picker of a basedata field. open() is the host's
// click: it tells the listeners, then lists the records that its QFilter and theirs let through.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BasedataEdit {

    private final String entity;
    private QFilter qFilter;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String entity) {
        this.entity = entity;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<DynamicObject> open() {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this);
        listeners.forEach(listener -> listener.beforeF7Select(evt));
        List<QFilter> filters = new ArrayList<>(evt.getCustomQFilters());
        if (qFilter != null) {
            filters.add(qFilter);
        }
        return DataStore.records(entity).stream().filter(record -> filters.stream().allMatch(f -> f.test(record, null)))
                .collect(Collectors.toList());
    }
}
