// Stand-in for the host report platform: a column of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
