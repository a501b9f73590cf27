// Stand-in for the host report platform: the filter panel of a report; search() runs its query.
package kd.bos.report.filter;

import kd.bos.report.ReportView;

public class ReportFilter {

    private final ReportView view;

    public ReportFilter(ReportView view) {
        this.view = view;
    }

    public void search() {
        view.search();
    }
}
