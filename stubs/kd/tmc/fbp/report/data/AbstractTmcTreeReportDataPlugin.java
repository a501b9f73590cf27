// Stand-in for the host platform's treasury base: a report data plug-in whose rows are converted
// to the statistics currency and unit, then laid out as a tree: each group of groupFields() followed
// by its subtotal, a total last; sumlevel 0 row, 1 subtotal, 2 total.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public abstract List<String> groupFields();

    public abstract List<String> sumAmountFields();

    public abstract String sumNameField();

    public abstract List<String> orinalAmountField();

    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        return SnapDataHelper.transQueryParam(queryParam);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        DataSet dataSet = queryDataSet(queryParam);
        Map<String, Object> paramMap = transQueryParam(queryParam);
        if (isNeedDimCurrency() || isNeedCurrencyUnit()) {
            dataSet = addExchangeRateAndCurrencyUnit(dataSet, paramMap);
        }
        Map<List<Object>, List<Map<String, Object>>> groups = DataSet.group(dataSet.getRows(), groupFields());
        Object statCurrency = ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        List<Map<String, Object>> tree = new ArrayList<>();
        groups.values().forEach(members -> {
            members.forEach(row -> tree.add(treeRow(row, 0, statCurrency)));
            Map<String, Object> subtotal = new LinkedHashMap<>();
            groupFields().forEach(field -> subtotal.put(field, members.get(0).get(field)));
            tree.add(sumRow(subtotal, members, "小计", 1, statCurrency));
        });
        tree.add(sumRow(new LinkedHashMap<>(), dataSet.getRows(), "合计", 2, statCurrency));
        List<String> fields = new ArrayList<>(dataSet.getFields());
        fields.add("sumlevel");
        fields.add("statcurrency");
        return new DataSet(fields, tree);
    }

    private Map<String, Object> treeRow(Map<String, Object> row, int sumLevel, Object statCurrency) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        copy.put("sumlevel", sumLevel);
        copy.put("statcurrency", statCurrency);
        return copy;
    }

    private Map<String, Object> sumRow(Map<String, Object> row, List<Map<String, Object>> members, String label, int sumLevel, Object statCurrency) {
        sumAmountFields().forEach(field -> row.put(field, DataSet.sum(members, field)));
        row.put(sumNameField(), label);
        return treeRow(row, sumLevel, statCurrency);
    }

    /** Adds f_report for each f of orinalAmountField(): f x rate to the statistics currency / unit, 2 decimals. */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet dataSet, Map<String, Object> paramMap) {
        Object statCurrency = ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        Object unitValue = paramMap.get("filter_currencyunit");
        BigDecimal unit = isNeedCurrencyUnit() && EmptyUtil.isNoEmpty(unitValue) ? new BigDecimal(unitValue.toString()) : BigDecimal.ONE;
        List<String> fields = new ArrayList<>(dataSet.getFields());
        orinalAmountField().forEach(field -> fields.add(field + "_report"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : dataSet.getRows()) {
            BigDecimal rate = isNeedDimCurrency() ? rate(row.get("currency"), statCurrency) : BigDecimal.ONE;
            Map<String, Object> converted = new LinkedHashMap<>(row);
            for (String field : orinalAmountField()) {
                BigDecimal amount = DataSet.decimal(row.get(field));
                converted.put(field + "_report", amount == null ? null : amount.multiply(rate).divide(unit, 2, RoundingMode.HALF_UP));
            }
            rows.add(converted);
        }
        return new DataSet(fields, rows);
    }

    private static BigDecimal rate(Object currency, Object statCurrency) {
        if (QFilter.compare(currency, statCurrency) == 0) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("cur", QCP.equals, currency).and("tocur", QCP.equals, statCurrency);
        List<DynamicObject> rates = QueryServiceHelper.query("exrate", "rate", filter.toArray());
        if (rates.isEmpty()) {
            throw new IllegalStateException("no exchange rate from " + DataStore.get("currency", currency).getString("name")
                    + " to " + DataStore.get("currency", statCurrency).getString("name"));
        }
        return DataSet.decimal(rates.get(0).get("rate"));
    }
}
