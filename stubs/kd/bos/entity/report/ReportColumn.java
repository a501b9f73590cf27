// Stand-in for the host report platform: a report list column bound to a field; a basedata column
// names its entity.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private final String fieldKey;
    private final String entity;

    public ReportColumn(String fieldKey, String entity) {
        this.fieldKey = fieldKey;
        this.entity = entity;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getEntity() {
        return entity;
    }
}
