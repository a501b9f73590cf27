/*
 * Drives both report forms through ReportView the way a user does: setting model values, searching
 * through the filter control, opening pick lists and clicking list cells. Before each test the
 * shared data is reloaded and user 100 is signed in at org 1. The helpers read the pks a pick list
 * offers, the pks a multi-pick holds, the rendered rows and column keys, and the form a click
 * opens. The tests cover default orgs and pick-list narrowing, search checks and their tips, a
 * dimension change, drill-down from amounts, and opening a bill.
 */
package kd.tmc.fca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.report.filter.ReportFilter;

/** Both reports driven through the stand-in view as a user does. */
class TransBillReportFormTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/transbill.json")), StandardCharsets.UTF_8));
        RequestContext.get().setCurrUserId(100);
        RequestContext.get().setOrgId(1);
    }

    static ReportView open(String formId) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        return new ReportView(parameter);
    }

    static List<Object> pickList(ReportView view, String field) {
        // open() yields the records the pick list offers, and only their pks are compared.
        return view.<BasedataEdit>getControl(field).open().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static List<Object> chosen(ReportView view, String field) {
        // A multi-pick value is a collection of entries, each holding its chosen record under
        // fbasedataid; the cast is unchecked.
        Collection<DynamicObject> entries = (Collection<DynamicObject>) view.getModel().getValue(field);
        return entries.stream().map(entry -> entry.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    static List<String> rows(ReportView view, String... fields) {
        ReportList list = view.getControl("reportlistap");
        // Builds one string per row index, the fields joined by spaces and an absent value shown
        // as "null".
        return IntStream.range(0, list.getRowCount()).mapToObj(list::getRowData)
                .map(row -> Arrays.stream(fields).map(f -> String.valueOf(row.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    /** The summary of November 2026 in 人民币, searched. */
    static ReportView searchedSummary() {
        ReportView summary = open("transbill_report");
        summary.getModel().setValue("filter_period", "custom");
        summary.getModel().setValue("filter_startdate", "2026-11-01");
        summary.getModel().setValue("filter_enddate", "2026-11-30");
        summary.getModel().setValue("filter_statcurrency", 1L);
        summary.getModel().setValue("filter_currencyunit", "1");
        summary.<ReportFilter>getControl("reportfilterap").search();
        return summary;
    }

    @Test
    void openingNarrowsThePickListsToAuthorisedOrgsAndDefaultsTheOrg() {
        for (String formId : new String[] { "transbill_report", "transbill_detail_report" }) {
            // The user is reset on every pass because the previous pass ends signed in as user
            // 300.
            RequestContext.get().setCurrUserId(100);
            ReportView view = open(formId);
            assertEquals(Arrays.asList(1L, 2L), pickList(view, "filter_org"));
            assertEquals(Arrays.asList(11L, 21L), pickList(view, "filter_sonorg"));
            assertEquals(Arrays.asList(1L, 2L), pickList(view, "filter_currency"));
            assertEquals(Arrays.asList(1L, 2L), pickList(view, "filter_bank"));
            // User 100 at org 1 starts with only org 1 chosen, although the pick list offers orgs
            // 1 and 2.
            assertEquals(Arrays.asList(1L), chosen(view, "filter_org"));
            // User 200 is granted org 2 only, user 300 nothing; the current org is 1.
            RequestContext.get().setCurrUserId(200);
            assertEquals(Arrays.asList(2L), chosen(open(formId), "filter_org"));
            RequestContext.get().setCurrUserId(300);
            assertEquals(Arrays.asList(), chosen(open(formId), "filter_org"));
        }
    }

    @Test
    void accountGroupPickerKeepsGroupsOfTheChosenParentOrgs() {
        for (String formId : new String[] { "transbill_report", "transbill_detail_report" }) {
            ReportView view = open(formId);
            // With org 1 chosen by default only group 1 is offered; clearing filter_org offers
            // groups 1 and 2.
            assertEquals(Arrays.asList(1L), pickList(view, "filter_accountgroup"));
            view.getModel().setValue("filter_org", null);
            assertEquals(Arrays.asList(1L, 2L), pickList(view, "filter_accountgroup"));
        }
    }

    @Test
    void eachFailingCheckTipsAndRunsNoQuery() {
        ReportView summary = open("transbill_report");
        ReportFilter filter = summary.getControl("reportfilterap");
        // Each of the three searches yields exactly one tip, so a search stops at its first
        // failing check. The checks come in this order: period, then dates once the period is
        // custom, then currency.
        filter.search();
        summary.getModel().setValue("filter_period", "custom");
        filter.search();
        summary.getModel().setValue("filter_startdate", "2026-11-01");
        summary.getModel().setValue("filter_enddate", "2026-11-30");
        filter.search();
        assertEquals(Arrays.asList("统计周期条件不能为空。", "起止日期条件不能为空。", "统计币种不能为空。"), summary.getTips());
        // No search ran a query, so the list stays empty.
        assertEquals(0, rows(summary).size());

        ReportView detail = open("transbill_detail_report");
        // A this-month period needs no dates. The empty bill kind is therefore tipped first, and
        // the missing currency only after the kind is set.
        detail.getModel().setValue("filter_period", "thismonth");
        detail.getModel().setValue("filter_biztype", "");
        detail.<ReportFilter>getControl("reportfilterap").search();
        detail.getModel().setValue("filter_biztype", "fca_transupbill");
        detail.<ReportFilter>getControl("reportfilterap").search();
        assertEquals(Arrays.asList("业务种类不能为空。", "统计币种不能为空。"), detail.getTips());
        assertEquals(0, rows(detail).size());
    }

    static List<String> columns(ReportView view) {
        return view.<ReportList>getControl("reportlistap").getColumns().stream().map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList());
    }

    @Test
    void changingTheDimensionSearchesAgainWithColumnsByBank() {
        ReportView summary = searchedSummary();
        assertEquals(Arrays.asList("sumlevel", "parentorg", "parentorgid", "sonorg", "sonorgid", "statcurrency", "upamount", "downamount", "differenceamount"), columns(summary));
        // Only parent A's rows appear, unlike the data test, because opening the form chose org 1
        // alone.
        assertEquals(Arrays.asList("子公司A1 100.00", "子公司A2 50.00", "小计 150.00", "合计 150.00"), rows(summary, "sonorg", "upamount"));
        // Setting the dimension without calling search changes both the columns and the rows.
        summary.getModel().setValue("filter_dimension", "bank");
        assertEquals(Arrays.asList("sumlevel", "parentorg", "parentorgid", "bank", "bankid", "statcurrency", "upamount", "downamount", "differenceamount"), columns(summary));
        assertEquals(Arrays.asList("工商银行 150.00", "小计 150.00", "合计 150.00"), rows(summary, "bank", "upamount"));
    }

    static ReportView drill(ReportView summary, String field, int row) {
        summary.<ReportList>getControl("reportlistap").click(field, row);
        List<Object> shown = summary.getShownForms();
        // The newest form is the last one shown, since the summary collects every form it opens.
        return (ReportView) shown.get(shown.size() - 1);
    }

    @Test
    void clickingAnAmountOpensTheDetailBehindIt() {
        ReportView summary = searchedSummary();
        ReportView up = drill(summary, "upamount", 0);
        assertEquals("transbill_report", up.getFormShowParameter().getParentFormId());
        // The detail takes the clicked row's parent and subsidiary, the summary's period, dates,
        // currency as a record and unit, and the up bill kind.
        assertEquals(Arrays.asList(1L), chosen(up, "filter_org"));
        assertEquals(Arrays.asList(11L), chosen(up, "filter_sonorg"));
        assertEquals(Arrays.asList("custom", DataStore.parseDate("2026-11-01"), DataStore.parseDate("2026-11-30"), DataStore.get("currency", 1), "1", "fca_transupbill"),
                Arrays.stream(new String[] { "filter_period", "filter_startdate", "filter_enddate", "filter_statcurrency", "filter_currencyunit", "filter_biztype" })
                        .map(up.getModel()::getValue).collect(Collectors.toList()));
        // In a bill row the other side is null, while the subtotal and total rows show 0 for it.
        assertEquals(Arrays.asList("UP-001 100.00 null", "null 100.00 0", "null 100.00 0"), rows(up, "billno", "upamount_report", "downamount_report"));
        assertEquals(Arrays.asList("DN-001 null 30.00", "null 0 30.00", "null 0 30.00"), rows(drill(summary, "downamount", 0), "billno", "upamount_report", "downamount_report"));
        // A difference amount opens both bill kinds, so both bills are listed before the subtotal
        // and total.
        assertEquals(Arrays.asList("UP-001", "DN-001", "null", "null"), rows(drill(summary, "differenceamount", 0), "billno"));

        summary.getModel().setValue("filter_bank", new Object[] { 1L });
        // Row 3 is the grand total. Its drill-down keeps the chosen org and bank but picks no
        // subsidiary.
        ReportView total = drill(summary, "upamount", 3);
        assertEquals(Arrays.asList(1L), chosen(total, "filter_org"));
        assertEquals(Arrays.asList(1L), chosen(total, "filter_bank"));
        assertEquals(Arrays.asList(), chosen(total, "filter_sonorg"));
    }

    @Test
    void clickingABillNumberShowsThatBillInViewMode() {
        ReportView detail = drill(searchedSummary(), "upamount", 0);
        detail.<ReportList>getControl("reportlistap").click("billno", 0);
        BaseShowParameter bill = (BaseShowParameter) detail.getShownForms().get(0);
        assertEquals(Arrays.asList("fca_transupbill", "1", OperationStatus.VIEW), Arrays.asList(bill.getFormId(), bill.getPkId(), bill.getStatus()));
    }
}
