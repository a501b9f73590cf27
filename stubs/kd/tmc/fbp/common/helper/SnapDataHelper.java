// Stand-in for the host platform's treasury base: a report query's filter items as a map.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public class SnapDataHelper {

    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new LinkedHashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }
}
