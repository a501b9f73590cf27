// Stand-in for the host report platform: the list of a report. Its columns start from the
// report's metadata at each search; a row holds all the fields the query gave, a basedata column's
// value as its record. click() is the host's click on a hyperlink cell.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.DataStore;

public class ReportList implements IReportListModel {

    private final List<ReportColumn> definition;
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();

    public ReportList(List<ReportColumn> definition) {
        this.definition = definition;
        columns.addAll(definition);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public IReportListModel getReportModel() {
        return this;
    }

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rows.get(rowIndex);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    void resetColumns() {
        columns.clear();
        columns.addAll(definition);
    }

    void setData(DataSet dataSet) {
        rows.clear();
        for (Map<String, Object> values : dataSet.getRows()) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("reportrow"));
            values.forEach(row::set);
            definition.stream().filter(column -> column.getEntity() != null)
                    .forEach(column -> row.set(column.getFieldKey(), DataStore.get(column.getEntity(), values.get(column.getFieldKey()))));
            rows.add(row);
        }
    }

    public void click(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        listeners.forEach(listener -> listener.hyperLinkClick(evt));
    }
}
