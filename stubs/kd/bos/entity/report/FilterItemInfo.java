// Stand-in for the host report platform: one item of a report query's filter, a name and a value.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
