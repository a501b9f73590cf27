/*
 * Runs the summary and detail data plug-ins directly on a query parameter filled like the forms'
 * filter, and compares the rows they return as rendered strings. Before each test the shared test
 * data is reloaded; the period test then replaces it with its own bill. param lays the test's
 * items over fixed defaults, and render flattens the chosen fields of each row. The summary tests
 * cover dimensions, currency unit, narrowing filters and totals. The detail tests cover bill
 * types, query authority and the date range of every period.
 */
package kd.tmc.fca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.DataStore;
import kd.tmc.fca.report.data.TransBillDetailReportDataListPlugin;
import kd.tmc.fca.report.data.TransBillSumReportDataListPlugin;

/** The data plug-ins queried as the platform does, with the filter items the forms fill in. */
class TransBillReportDataTest {

    /**
     * Both bill kinds, comma-separated, as filter_biztype holds them when both are chosen.
     */
    static final String BOTH = "fca_transupbill,fca_transdownbill";

    @BeforeEach
    void load() throws Exception {
        // Reloading before each test means data loaded inside one test cannot reach the next.
        DataStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/transbill.json")), StandardCharsets.UTF_8));
    }

    /** November 2026, in 人民币, unit 1, parent orgs 1 and 2 authorised; items given override these. */
    static ReportQueryParam param(Object... items) {
        ReportQueryParam param = new ReportQueryParam();
        // The currency is given as the stored record itself, while orgIdList holds the ids of the
        // authorised parent orgs.
        Object[] defaults = { "filter_period", "custom", "filter_startdate", DataStore.parseDate("2026-11-01"),
                "filter_enddate", DataStore.parseDate("2026-11-30"), "filter_statcurrency", DataStore.get("currency", 1),
                "filter_currencyunit", "1", "orgIdList", Arrays.asList(1L, 2L) };
        // Defaults go in first and items after, so an item that repeats a default name is added
        // after that default.
        for (Object[] list : new Object[][] { defaults, items }) {
            for (int i = 0; i < list.length; i += 2) {
                param.getFilter().addFilterItem((String) list[i], list[i + 1]);
            }
        }
        return param;
    }

    static List<String> render(DataSet dataSet, String... fields) {
        // Each row becomes its chosen fields joined by spaces, and String.valueOf shows an absent
        // value as "null".
        return dataSet.getRows().stream().map(row -> Arrays.stream(fields).map(f -> String.valueOf(row.get(f))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    @Test
    void summaryBySubsidiaryConvertsSumsAndTotalsCountedEntriesOfAuthorisedParents() {
        // Sumlevel 0 marks a subsidiary row, 1 a subtotal per parent and 2 the grand total. The
        // difference is up minus down, for example 100.00 - 30.00 = 70.00, and the total up is
        // 150.00 + 71.00 = 221.00.
        DataSet rows = new TransBillSumReportDataListPlugin().query(param(), null);
        assertEquals(Arrays.asList(
                "0 总公司A 子公司A1 11 100.00 30.00 70.00 1",
                "0 总公司A 子公司A2 12 50.00 20.00 30.00 1",
                "1 总公司A 小计 null 150.00 50.00 100.00 1",
                "0 总公司B 子公司B1 21 71.00 35.50 35.50 1",
                "1 总公司B 小计 null 71.00 35.50 35.50 1",
                "2 null 合计 null 221.00 85.50 135.50 1"),
                render(rows, "sumlevel", "parentorg", "sonorg", "sonorgid", "upamount", "downamount", "differenceamount", "statcurrency"));
    }

    @Test
    void summaryByBankGroupsByBankInTheCurrencyUnit() {
        // Unit 1000 divides every amount to two places: 150 becomes 0.15 and 221 becomes 0.22. The
        // total difference is 0.22 - 0.09 = 0.13, taken after rounding, whereas 135.50 / 1000
        // would round to 0.14.
        DataSet rows = new TransBillSumReportDataListPlugin().query(param("filter_dimension", "bank", "filter_currencyunit", "1000"), null);
        assertEquals(Arrays.asList(
                "0 总公司A 工商银行 1 0.15 0.05 0.10",
                "1 总公司A 小计 null 0.15 0.05 0.10",
                "0 总公司B 建设银行 2 0.07 0.04 0.03",
                "1 总公司B 小计 null 0.07 0.04 0.03",
                "2 null 合计 null 0.22 0.09 0.13"),
                render(rows, "sumlevel", "parentorg", "bank", "bankid", "upamount", "downamount", "differenceamount"));
    }

    @Test
    void summaryNarrowsToChosenBanksCurrenciesSubsidiariesAndGroups() {
        String[] fields = { "sumlevel", "parentorg", "sonorg", "upamount", "downamount" };
        // Bank 1 alone is the reference; currency 1, account group 1 and parent org 1 are each
        // expected to select exactly the same rows.
        List<String> bankA = render(new TransBillSumReportDataListPlugin().query(param("filter_bank", records("bank", 1)), null), fields);
        assertEquals(render(new TransBillSumReportDataListPlugin().query(param("filter_currency", records("currency", 1)), null), fields), bankA);
        // Account groups are passed as a list of ids, while bank, currency and org are passed as
        // records through records().
        assertEquals(render(new TransBillSumReportDataListPlugin().query(param("filter_accountgroup", Arrays.asList(1L)), null), fields), bankA);
        assertEquals(render(new TransBillSumReportDataListPlugin().query(param("filter_org", records("bos_org", 1)), null), fields), bankA);
        // Adding subsidiary 11 to bank 1 leaves only 子公司A1, and its subtotal and grand total equal
        // its own amounts.
        assertEquals(Arrays.asList("0 总公司A 子公司A1 100.00 30.00", "1 总公司A 小计 100.00 30.00", "2 null 合计 100.00 30.00"),
                render(new TransBillSumReportDataListPlugin().query(param("filter_sonorg", Arrays.asList(11L), "filter_bank", records("bank", 1)), null), fields));
    }

    /**
     * Wraps one stored record in a collection, the shape a multi-pick filter value takes here.
     */
    static DynamicObjectCollection records(String entity, Object id) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        records.add(DataStore.get(entity, id));
        return records;
    }

    @Test
    void detailListsEntriesOfTheChosenBillTypesWithSubtotalsPerBankAndParent() {
        String[] fields = { "sumlevel", "bank", "parentorg", "billno", "sonorg", "upamount_report", "downamount_report" };
        // Entry rows are grouped by bank and parent, each group followed by a sumlevel 1 subtotal
        // and the list ended by the grand total. An up bill fills only upamount_report and a down
        // bill only downamount_report, leaving the other null.
        assertEquals(Arrays.asList(
                "0 工商银行 总公司A UP-001 子公司A1 100.00 null",
                "0 工商银行 总公司A UP-001 子公司A2 50.00 null",
                "0 工商银行 总公司A DN-001 子公司A1 null 30.00",
                "0 工商银行 总公司A DN-001 子公司A2 null 20.00",
                "1 工商银行 总公司A null 小计 150.00 50.00",
                "0 建设银行 总公司B UP-002 子公司B1 71.00 null",
                "0 建设银行 总公司B DN-002 子公司B1 null 35.50",
                "1 建设银行 总公司B null 小计 71.00 35.50",
                "2 null null null 合计 221.00 85.50"),
                render(detail(param("filter_biztype", BOTH, "filter_queryauth", "parentorg")), fields));
        // Choosing one bill kind lists only bills of that kind, up bills and down bills
        // respectively.
        assertEquals(Arrays.asList("UP-001", "UP-002"), billnos(param("filter_biztype", "fca_transupbill", "filter_queryauth", "parentorg")));
        assertEquals(Arrays.asList("DN-001", "DN-002"), billnos(param("filter_biztype", "fca_transdownbill", "filter_queryauth", "parentorg")));
    }

    @Test
    void detailQueryAuthorityIsParentOrgElseSubsidiary() {
        // Orgs 11 and 21 as subsidiaries reach UP-003 of an unauthorised parent, through its subsidiary 11;
        // as parent orgs they reach nothing.
        List<Long> subsidiaries = Arrays.asList(11L, 21L);
        assertEquals(Arrays.asList("UP-001", "UP-002", "UP-003"), billnos(param("filter_biztype", "fca_transupbill", "orgIdList", subsidiaries)));
        // The same ids taken as parent orgs through filter_queryauth reach no bill.
        assertEquals(Arrays.asList(), billnos(param("filter_biztype", "fca_transupbill", "filter_queryauth", "parentorg", "orgIdList", subsidiaries)));
    }

    static DataSet detail(ReportQueryParam param) {
        return new TransBillDetailReportDataListPlugin().query(param, null);
    }

    static List<String> billnos(ReportQueryParam param) {
        // Subtotal and total rows have no bill number and are dropped. distinct keeps one entry
        // per bill in first-seen order, since a bill with several entries yields several rows.
        return detail(param).getRows().stream().filter(row -> row.get("billno") != null).map(row -> (String) row.get("billno"))
                .distinct().collect(Collectors.toList());
    }

    @Test
    void everyPeriodIsItsHalfOpenRangeAroundToday() {
        LocalDate today = LocalDate.now();
        LocalDate month = today.withDayOfMonth(1);
        LocalDate year = today.withDayOfYear(1);
        // The dates sit on both sides of every period boundary, so each range's inclusive start
        // and exclusive end are both tested. The TreeSet sorts them and merges coinciding dates,
        // such as today when it is the first of the month.
        Set<LocalDate> dates = new TreeSet<>(Arrays.asList(today, month, month.minusDays(1), month.minusMonths(1), month.minusMonths(1).minusDays(1),
                month.plusMonths(1), year, year.minusDays(1), year.minusYears(1), year.minusYears(1).minusDays(1), year.plusYears(1)));
        // Each date becomes one entry of amount 1 under subsidiary 11, with state normal and pay
        // status paysuccess.
        String entries = dates.stream().map(d -> "{\"subacct_company\": \"bos_org:11\", \"transamt\": 1, \"paydate\": \"" + d
                + "\", \"state\": \"normal\", \"paystatus\": \"paysuccess\"}").collect(Collectors.joining(","));
        // Replaces the loaded data with a single up bill of parent org 1 that carries all these
        // entries.
        DataStore.load("{\"fca_transupbill\": [{\"id\": 9, \"billno\": \"P\", \"company\": \"bos_org:1\", \"bank\": \"bank:1\", \"currency\": \"currency:1\", \"entrys\": [" + entries + "]}]}");

        // Each period maps to its half-open range [start, end). A LinkedHashMap keeps the
        // insertion order and accepts the null key.
        Map<String, LocalDate[]> ranges = new LinkedHashMap<>();
        ranges.put("thismonth", new LocalDate[] { month, month.plusMonths(1) });
        ranges.put("lastmonth", new LocalDate[] { month.minusMonths(1), month });
        ranges.put("thisyear", new LocalDate[] { year, year.plusYears(1) });
        ranges.put("lastyear", new LocalDate[] { year.minusYears(1), year });
        ranges.put("today", new LocalDate[] { today, today.plusDays(1) });
        // A null period and an unknown code are both expected to give this month's entries.
        ranges.put(null, ranges.get("thismonth"));
        ranges.put("unknown", ranges.get("thismonth"));
        // The custom range is last month, exactly the start and end dates passed for it.
        ranges.put("custom", new LocalDate[] { month.minusMonths(1), month });
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        ranges.forEach((period, range) -> {
            // The end date passed is the day before the range's exclusive end, because the
            // filter's end date is the last day included.
            ReportQueryParam param = param("filter_biztype", "fca_transupbill", "filter_queryauth", "parentorg", "filter_period", period,
                    "filter_startdate", DataStore.parseDate(range[0].toString()), "filter_enddate", DataStore.parseDate(range[1].minusDays(1).toString()));
            // Rows without a pay date, which are subtotals and totals, are skipped; the rest are
            // formatted as yyyy-MM-dd to match LocalDate.toString.
            List<String> found = detail(param).getRows().stream().filter(row -> row.get("paydate") != null)
                    .map(row -> format.format(row.get("paydate"))).collect(Collectors.toList());
            // Keeps the dates d with start <= d < end, in the TreeSet's ascending order.
            List<String> expected = dates.stream().filter(d -> !d.isBefore(range[0]) && d.isBefore(range[1])).map(LocalDate::toString)
                    .collect(Collectors.toList());
            assertEquals(expected, found, "period " + period);
        });
    }
}
