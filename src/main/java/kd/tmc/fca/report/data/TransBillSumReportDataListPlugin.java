/*
 * Builds a summary report of up-transfer and down-transfer bills per parent company, broken down
 * either by bank or by sub-account company. queryDataSet filters both bill types with the same
 * QFilter and unites them. The united rows pass through the inherited
 * addExchangeRateAndCurrencyUnit, whose output supplies the "_report" amount columns. The rows are
 * then grouped by the chosen dimension to sum the up and down amounts, and a difference column and
 * a constant currency column are added. The run also updates instance state read by the overrides:
 * it sets the label field, replaces the summed-field list with one that includes the difference,
 * and sets isCompute to false so the currency hooks answer false from then on. Those overrides
 * therefore return the right values only after queryDataSet has run.
 */
package kd.tmc.fca.report.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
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

public class TransBillSumReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Up rows put 0, not null, into downamount, and down rows do the same for upamount. This lets
     * every row add to both sums. Each pair of up and down selects shares aliases and order so
     * they can be united.
     */
    private static final String UP_BANK_SELECT = "company.name as parentorg, company.id as parentorgid, bank.name as bank, bank.id as bankid, currency, entrys.transamt as upamount, 0 as downamount";
    private static final String UP_SON_ORG_SELECT = "company.name as parentorg, company.id as parentorgid, entrys.subacct_company.name as sonorg, entrys.subacct_company.id as sonorgid, currency, entrys.transamt as upamount, 0 as downamount";
    private static final String DOWN_BANK_SELECT = "company.name as parentorg, company.id as parentorgid, bank.name as bank, bank.id as bankid, currency, 0 as upamount, entrys.transamt as downamount";
    private static final String DOWN_SON_ORG_SELECT = "company.name as parentorg, company.id as parentorgid, entrys.subacct_company.name as sonorg, entrys.subacct_company.id as sonorgid, currency, 0 as upamount, entrys.transamt as downamount";

    /**
     * Reads the "_report" columns produced by addExchangeRateAndCurrencyUnit and renames them back
     * to upamount and downamount, dropping the currency column before grouping.
     */
    private static final String BANK_SELECT = "parentorg, parentorgid, bank, bankid, upamount_report as upamount, downamount_report as downamount";
    private static final String SON_ORG_SELECT = "parentorg, parentorgid, sonorg, sonorgid, upamount_report as upamount, downamount_report as downamount";

    /**
     * Grouping keys for each dimension; they must match the non-amount columns of BANK_SELECT or
     * SON_ORG_SELECT.
     */
    private static final String[] BANK_GROUP_SELECT = new String[] { "parentorg", "parentorgid", "bank", "bankid" };
    private static final String[] SON_ORG_GROUP_SELECT = new String[] { "parentorg", "parentorgid", "sonorg", "sonorgid" };

    /**
     * Stays null until sumAmountFields fills a default or queryDataSet replaces it.
     */
    private List<String> sumAmountFieldList;
    private String sumNameField;

    /**
     * Returned by isNeedCurrencyUnit and isNeedDimCurrency. It is true while the conversion at the
     * currency step runs and false once grouping starts.
     */
    private boolean isCompute = true;

    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);

        QFilter filter = initFilter(paramMap);

        String upSelect, downSelect, select;
        String[] groupSelect;
        // Only the exact value "bank" selects the bank dimension; anything else, including null,
        // uses the sub-account company.
        if ("bank".equals(paramMap.get("filter_dimension"))) {
            upSelect = UP_BANK_SELECT;
            downSelect = DOWN_BANK_SELECT;
            select = BANK_SELECT;
            groupSelect = BANK_GROUP_SELECT;
            setSumNameField("bank");
        } else {
            upSelect = UP_SON_ORG_SELECT;
            downSelect = DOWN_SON_ORG_SELECT;
            select = SON_ORG_SELECT;
            groupSelect = SON_ORG_GROUP_SELECT;
            setSumNameField("sonorg");
        }
        // 上划单据
        DataSet upDataSet = QueryServiceHelper.queryDataSet("fca_transupbill", "fca_transupbill", upSelect, filter.toArray(), "company");
        // 下拨单据
        DataSet downDataSet = QueryServiceHelper.queryDataSet("fca_transdownbill", "fca_transdownbill", downSelect, filter.toArray(), "company");

        DataSet dataSet = upDataSet.union(downDataSet);
        // Must run before the select below, since that select reads the upamount_report and
        // downamount_report columns this step yields.
        dataSet = addExchangeRateAndCurrencyUnit(dataSet, paramMap);
        dataSet = dataSet.select(select);

        // Set after the conversion and before grouping, so the currency hooks report false for
        // everything that follows on this instance.
        isCompute = false;
        GroupbyDataSet group = dataSet.groupBy(groupSelect);
        // Sums per group. For example, two up rows of 100 and 50 plus one down row of 30 for the
        // same parent org and bank give upamount 150 and downamount 30.
        dataSet = group.sum("upamount").sum("downamount").finish();

        // Replaces the default two-field list so the difference column is summed too.
        // orinalAmountField returns the same list.
        List<String> sumAmountFieldList = new ArrayList<>(2);
        sumAmountFieldList.add("upamount");
        sumAmountFieldList.add("downamount");
        sumAmountFieldList.add("differenceamount");
        setSumAmountFieldList(sumAmountFieldList);
        // Continuing the example, 150 up and 30 down give a differenceamount of 120.
        dataSet = dataSet.addField("upamount - downamount", "differenceamount");

        // filter_statcurrency must be present; its primary key is added to every row as a constant
        // currency column, since all amounts were converted to it.
        Object statCurrency = ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        dataSet = dataSet.addField(String.valueOf(statCurrency), "currency");
        return dataSet;
    }

    @Override
    public List<String> groupFields() {
        List<String> groupFieldList = new ArrayList<>(2);
        groupFieldList.add("parentorg");
        groupFieldList.add("parentorgid");
        return groupFieldList;
    }

    @Override
    public List<String> sumAmountFields() {
        // Falls back to the two base amount columns if asked before queryDataSet has replaced the
        // list.
        if (this.sumAmountFieldList == null) {
            List<String> sumAmountFieldList = new ArrayList<>(2);
            sumAmountFieldList.add("upamount");
            sumAmountFieldList.add("downamount");
            this.sumAmountFieldList = sumAmountFieldList;
        }
        return this.sumAmountFieldList;
    }

    public void setSumAmountFieldList(List<String> sumAmountFieldList) {
        this.sumAmountFieldList = sumAmountFieldList;
    }

    @Override
    public String sumNameField() {
        // Null until queryDataSet picks "bank" or "sonorg".
        return sumNameField;
    }

    public void setSumNameField(String sumNameField) {
        this.sumNameField = sumNameField;
    }

    @Override
    public List<String> orinalAmountField() {
        // Shares the same list, so original and summed amount fields are always identical here.
        return sumAmountFields();
    }

    private QFilter initFilter(Map<String, Object> paramMap) {

        // Only entries in the NORMAL state whose payment succeeded are counted.
        QFilter filter = new QFilter("entrys.state", QCP.equals, FcaTransDetailStatusEnum.NORMAL.getValue());
        filter.and(new QFilter("entrys.paystatus", QCP.equals, FcaTransPayStatusEnum.PAYSUCCESS.getValue()));
        if (paramMap.get("filter_bank") != null) {
            DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get("filter_bank");
            // Bank and currency selections arrive as entity collections and are reduced to primary
            // keys; the org, sub-org and account-group values are passed unchanged to IN.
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
        // Same half-open windows as the detail report. A custom end day D becomes the exclusive
        // bound D+1, and an unknown period code falls back to the current month.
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
            startDate = (Date) paramMap.get("filter_startdate");
            endDate = (Date) paramMap.get("filter_enddate");
            endDate = DateUtils.getNextDay(endDate, 1);
        } else {
            startDate = DateUtils.getFirstDayOfCurMonth();
            endDate = DateUtils.getFirstDayOfMonth(DateUtils.getNextMonth(currDate, 1));
        }

        // startDate is inclusive and endDate exclusive, so an entry paid exactly at endDate
        // belongs to the next period.
        filter.and("entrys.paydate", QCP.large_equals, startDate);
        filter.and("entrys.paydate", QCP.less_than, endDate);

        // 查询方案按总公司
        if (paramMap.get("orgIdList") != null) {
            // The org list restricts the bill's company. When it is null, no org restriction is
            // added.
            filter.and("company", QCP.in, paramMap.get("orgIdList"));
        }
        return filter;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        // Both hooks follow isCompute, so they return true only until queryDataSet reaches
        // grouping on this instance.
        return isCompute;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return isCompute;
    }
}
