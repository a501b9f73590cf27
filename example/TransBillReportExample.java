// The example: plays the host platform's part once. Loads a data file (the first argument, else
// example/sample.json), signs user 100 in at org 1, opens the summary report, searches November 2026
// by subsidiary and then by bank, clicks the first up amount and prints the detail that opens, then
// clicks its first bill number and prints the bill shown.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fca.common.enums.StatisCycleEnum;

public class TransBillReportExample {

    public static void main(String[] args) throws Exception {
        // With no argument the path is relative, so the example resolves it against the working
        // directory; a missing file makes readAllBytes throw out of main.
        String dataFile = args.length > 0 ? args[0] : "example/sample.json";
        // The file is decoded as UTF-8 and passed as a single string.
        DataStore.load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        // The form tests show that opening a view takes its default parent org from this user and
        // org, so both are set before the view is built.
        RequestContext.get().setCurrUserId(100);
        RequestContext.get().setOrgId(1);

        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("transbill_report");
        ReportView summary = new ReportView(parameter);
        // CONSTOM's code is "custom", and that period uses the explicit start and end dates set
        // next.
        summary.getModel().setValue("filter_period", StatisCycleEnum.CONSTOM.getCode());
        summary.getModel().setValue("filter_startdate", "2026-11-01");
        summary.getModel().setValue("filter_enddate", "2026-11-30");
        // The currency is given by id 1L; the form tests read it back from the model as currency
        // record 1.
        summary.getModel().setValue("filter_statcurrency", 1L);
        summary.getModel().setValue("filter_currencyunit", "1");
        // In the form tests, a search whose checks fail adds a tip and leaves the list empty.
        summary.<ReportFilter>getControl("reportfilterap").search();
        print("上划下拨汇总表（按分子公司）", summary);
        // Changing the dimension on a searched summary searches again, so no second search call is
        // made here.
        summary.getModel().setValue("filter_dimension", "bank");
        print("上划下拨汇总表（按银行）", summary);

        // Row 0 is the first subsidiary row. Its up amount opens the detail, and get(0) is that
        // detail because the summary has opened no other form yet.
        summary.<ReportList>getControl("reportlistap").click("upamount", 0);
        ReportView detail = (ReportView) summary.getShownForms().get(0);
        print("上划下拨明细表（第一行的上划金额）", detail);

        detail.<ReportList>getControl("reportlistap").click("billno", 0);
        // In the form tests this is the up bill in view mode, with its pk given as the string "1".
        BaseShowParameter bill = (BaseShowParameter) detail.getShownForms().get(0);
        System.out.println("== " + bill.getFormId() + " (" + bill.getStatus() + ")");
        System.out.println(BusinessDataServiceHelper.loadSingle(bill.getPkId(), EntityMetadataCache.getDataEntityType(bill.getFormId())));
    }

    private static void print(String title, ReportView view) {
        ReportList list = view.getControl("reportlistap");
        // The column field keys fix both the header and the order of every row's cells.
        List<String> keys = list.getColumns().stream().map(column -> ((ReportColumn) column).getFieldKey()).collect(Collectors.toList());
        System.out.println("== " + title);
        System.out.println(String.join(" | ", keys));
        for (int i = 0; i < list.getRowCount(); i++) {
            DynamicObject row = list.getRowData(i);
            // A cell holding a record prints that record's name. Any other value goes through
            // String.valueOf, so an empty cell prints "null".
            System.out.println(keys.stream().map(key -> row.get(key) instanceof DynamicObject ? row.getDynamicObject(key).getString("name")
                    : String.valueOf(row.get(key))).collect(Collectors.joining(" | ")));
        }
    }
}
