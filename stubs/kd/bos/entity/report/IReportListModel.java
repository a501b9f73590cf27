// Stand-in for the host report platform: the rows shown in a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
