// Stand-in for the host report platform: what a report query is asked with.
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
