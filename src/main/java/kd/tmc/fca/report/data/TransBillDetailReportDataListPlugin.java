/*
 * Builds the rows of a detail report of up-transfer bills (fca_transupbill) and down-transfer
 * bills (fca_transdownbill), one row per bill entry. queryDataSet converts the report parameters
 * with the inherited transQueryParam and builds one shared QFilter in initFilter. It runs that
 * filter against each bill type that was requested and unites the results. Up rows carry the
 * transfer amount in upamount and down rows in downamount, with the other column null. The
 * overrides below tell the inherited tree report to group by bank and parent org, which amount
 * columns to sum, and which column labels each row.
 */
package kd.tmc.fca.report.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.StatisCycleEnum;

/**
 * @description: 上划、下拨单据明细报表数据插件
 *
 */
public class TransBillDetailReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * The column list has the same aliases in the same order as DOWN_SELECT so the two query
     * results can be united; change both together.
     */
    private static final String UP_SELECT = "bank.name as bank, company.name as parentorg, entrys.subacct_company.name as sonorg, entrys.inneracctbank.number as inneraccount, "
            + "entrys.subacct.number as accountbank, entrys.paydate as paydate, currency, 'fca_transupbill' as biztype, entrys.transamt as upamount, "
            + "null as downamount, billno, id";

    private static final String DOWN_SELECT = "bank.name as bank, company.name as parentorg, entrys.subacct_company.name as sonorg, entrys.inneracctbank.number as inneraccount, "
            + "entrys.subacct.number as accountbank, entrys.paydate as paydate, currency, 'fca_transdownbill' as biztype, null as upamount, entrys.transamt as downamount, billno, id";

    /**
     * Orders each query by bank, company, entry pay date and bill id.
     */
    private static final String ORDER_SELECT = "bank , company, entrys.paydate, id";

    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);

        // 确定要查询的业务类型
        String bizType = String.valueOf(paramMap.get("filter_biztype"));

        // The filter is built once and each query gets its own array copy through toArray.
        QFilter filter = initFilter(paramMap);

        DataSet dataSet = null;

        // bizType is matched with contains, so a value naming both entities queries both. A
        // missing value becomes the string "null", which matches neither.
        if (bizType.contains("fca_transupbill")) {
            // 上划单据
            dataSet = QueryServiceHelper.queryDataSet("fca_transupbill", "fca_transupbill", UP_SELECT, filter.toArray(), ORDER_SELECT);
        }

        if (bizType.contains("fca_transdownbill")) {
            // 下拨单据
            DataSet downDataSet = QueryServiceHelper.queryDataSet("fca_transdownbill", "fca_transdownbill", DOWN_SELECT, filter.toArray(), ORDER_SELECT);
            // When only down bills were requested, there is nothing to unite with, so the down
            // result is used directly.
            if (dataSet != null)
                dataSet = dataSet.union(downDataSet);
            else
                dataSet = downDataSet;
        }

        // Returns null when neither bill type was requested.
        return dataSet;
    }

    @Override
    public List<String> groupFields() {
        List<String> groupFieldList = new ArrayList<>(2);
        groupFieldList.add("bank");
        groupFieldList.add("parentorg");
        return groupFieldList;
    }

    /**
     * These are the "_report" counterparts of the raw columns returned by orinalAmountField, so
     * the two lists must stay in the same order.
     */
    @Override
    public List<String> sumAmountFields() {
        List<String> sumFieldList = new ArrayList<>(2);
        sumFieldList.add("upamount_report");
        sumFieldList.add("downamount_report");
        return sumFieldList;
    }

    @Override
    public String sumNameField() {
        return "sonorg";
    }

    @Override
    public List<String> orinalAmountField() {
        List<String> sumFieldList = new ArrayList<>(2);
        sumFieldList.add("upamount");
        sumFieldList.add("downamount");
        return sumFieldList;
    }

    private QFilter initFilter(Map<String, Object> paramMap) {
        // Only entries in the NORMAL state whose payment succeeded are reported.
        QFilter filter = new QFilter("entrys.state", QCP.equals, FcaTransDetailStatusEnum.NORMAL.getValue());
        filter.and(new QFilter("entrys.paystatus", QCP.equals, FcaTransPayStatusEnum.PAYSUCCESS.getValue()));

        if (paramMap.get("filter_bank") != null) {
            DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
            // The bank selection arrives as a collection of entities and is reduced to primary
            // keys for the IN condition. The org, sub-org and account-group values below are
            // passed through unchanged.
            List<Object> bankIdList = banks.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            filter.and("bank", QCP.in, bankIdList);
        }

        if (paramMap.get("filter_org") != null) {
            filter.and("company", QCP.in, paramMap.get("filter_org"));
        }

        if (paramMap.get("filter_sonorg") != null) {
            filter.and("entrys.subacct_company", QCP.in, paramMap.get("filter_sonorg"));
        }
        if (paramMap.get("filter_accountgroup") != null) {
            filter.and("acctgrpid", QCP.in, paramMap.get("filter_accountgroup"));
        }

        if (paramMap.get("filter_currency") != null) {
            DynamicObjectCollection currencies = (DynamicObjectCollection) paramMap.get("filter_currency");
            List<Object> currencyIdList = currencies.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            filter.and("currency", QCP.in, currencyIdList);
        }

        String filterPeriod = (String) paramMap.get("filter_period");
        Date currDate = DateUtils.getCurrentDate();
        Date startDate, endDate;
        // Each period code sets a half-open window [startDate, endDate). For this month, a current
        // date in month M gives the first day of M up to the first day of M+1.
        if (StringUtils.equals(StatisCycleEnum.THISMONTH.getCode(), filterPeriod)) {
            startDate = DateUtils.getFirstDayOfCurMonth();
            endDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
        } else if (StringUtils.equals(StatisCycleEnum.LASTYEAR.getCode(), filterPeriod)) {
            startDate = DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate, 1));
            endDate = DateUtils.getFirstDayOfCurYear();
        } else if (StringUtils.equals(StatisCycleEnum.THISYEAR.getCode(), filterPeriod)) {
            startDate = DateUtils.getFirstDayOfCurYear();
            endDate = DateUtils.getFirstYearDate(DateUtils.getNextYear(currDate, 1));
        } else if (StringUtils.equals(StatisCycleEnum.LASTMONTH.getCode(), filterPeriod)) {
            startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(currDate, 1));
            endDate = DateUtils.getFirstDayOfCurMonth();
        } else if (StringUtils.equals(StatisCycleEnum.TODAY.getCode(), filterPeriod)) {
            startDate = currDate;
            endDate = DateUtils.getNextDay(currDate, 1);
        } else if (StringUtils.equals(StatisCycleEnum.CONSTOM.getCode(), filterPeriod)) {
            // For a custom period, the end date is pushed one day forward. Under the less-than
            // bound below, this keeps the whole chosen end day. A custom end day D therefore
            // becomes the exclusive bound D+1.
            startDate = (Date) paramMap.get("filter_startdate");
            endDate = (Date) paramMap.get("filter_enddate");
            endDate = DateUtils.getNextDay(endDate, 1);
        } else {
            // Any period code not matched above, including null, falls back to the current month.
            startDate = DateUtils.getFirstDayOfCurMonth();
            endDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
        }

        // startDate is inclusive and endDate exclusive, so adjacent periods never count the same
        // entry twice.
        filter.and("entrys.paydate", QCP.large_equals, startDate);
        filter.and("entrys.paydate", QCP.less_than, endDate);

        // 按查询权限过滤总公司或子公司
        String queryAuth = (String) paramMap.get("filter_queryauth");
        // With the "parentorg" query authority the org list restricts the bill's company. Any
        // other value, including null, restricts the entry's sub-account company instead.
        if ("parentorg".equals(queryAuth)) {
            filter.and("company", QCP.in, paramMap.get("orgIdList"));
        } else {
            filter.and("entrys.subacct_company", QCP.in, paramMap.get("orgIdList"));
        }

        return filter;
    }

}
