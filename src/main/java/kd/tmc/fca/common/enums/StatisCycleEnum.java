/*
 * Maps each period to the code that filter_period holds; CONSTOM holds "custom", which takes
 * explicit start and end dates.
 */
package kd.tmc.fca.common.enums;

/**
 * 报表统计周期
 */
public enum StatisCycleEnum {
    THISMONTH("thismonth"),
    LASTMONTH("lastmonth"),
    THISYEAR("thisyear"),
    LASTYEAR("lastyear"),
    TODAY("today"),
    CONSTOM("custom");

    private final String code;

    StatisCycleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
