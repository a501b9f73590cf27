// Stand-in for the host platform's treasury base: calendar arithmetic on dates at 00:00.
package kd.tmc.fbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    public static Date getFirstDayOfCurMonth() {
        return toDate(LocalDate.now().withDayOfMonth(1));
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    public static Date getNextMonth(Date date, int months) {
        return toDate(toLocal(date).plusMonths(months));
    }

    public static Date getLastMonth(Date date, int months) {
        return toDate(toLocal(date).minusMonths(months));
    }

    public static Date getFirstYearDate(Date date) {
        return toDate(toLocal(date).withDayOfYear(1));
    }

    public static Date getFirstDayOfCurYear() {
        return toDate(LocalDate.now().withDayOfYear(1));
    }

    public static Date getNextYear(Date date, int years) {
        return toDate(toLocal(date).plusYears(years));
    }

    public static Date getLastYear(Date date, int years) {
        return toDate(toLocal(date).minusYears(years));
    }

    public static Date getNextDay(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
