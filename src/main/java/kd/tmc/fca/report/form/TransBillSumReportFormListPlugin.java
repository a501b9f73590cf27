/*
 * Runs a report form that sums upward and downward transfer amounts and their difference per
 * parent organization, broken down either by bank or by subsidiary. When the form opens,
 * initDefaultQueryParam limits each filter picker to values found in "fca_acctgroup" records whose
 * company is one the user is authorized for, then setDefaultOrg fills the parent organization.
 * Before each query, verifyQuery checks the required filters, and beforeQuery reorders the columns
 * for the chosen dimension and turns multi-select filters into plain id lists. Clicking an amount
 * cell opens the detail report in a new tab, with filters merged from the clicked row and the
 * form. The authorized organization lookup is repeated in three places with the same permission
 * item string.
 */
package kd.tmc.fca.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.StatisCycleEnum;

public class TransBillSumReportFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Resource project key passed to ResManager.loadKDString for every tip message in verifyQuery.
     */
    private static final String SYSTEM_TYPE = "tmc-fca-report";
    //按银行
    private static final String[] BANK_DIMENSION = {"sumlevel","parentorg","parentorgid","bank","bankid","statcurrency","upamount","downamount","differenceamount"};
    //按分子公司
    private static final String[] SON_ORG_DIMENSION = {"sumlevel","parentorg","parentorgid","sonorg","sonorgid","statcurrency","upamount","downamount","differenceamount"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportlist = this.getView().getControl("reportlistap");
        // Routes hyperlink cell clicks on the report grid to hyperLinkClick below.
        reportlist.addHyperClickListener(this);
        //账户组
        BasedataEdit accountGroup = this.getControl("filter_accountgroup");
        // Narrows the account group picker to groups whose company is among the selected parent
        // organizations; when no parent organization is selected, no extra restriction is added.
        accountGroup.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection parentOrg = (DynamicObjectCollection) this.getModel().getValue("filter_org");
            if (parentOrg != null && !parentOrg.isEmpty()) {
                // A multi-select base data value is a collection of rows whose "fbasedataid" holds
                // the referenced object, so its primary key is the selected id.
                List<Object> orgIdList = parentOrg.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                evt.getCustomQFilters().add(new QFilter("company", QCP.in,orgIdList));
            }
        });
    }

    /**
     * 设置各过滤字段的可选范围及默认主组织
     */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // Organization ids the current user may use in this app and form for the given permission
        // item; every picker range below is derived from this list.
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");

        BasedataEdit org = this.getControl("filter_org");
        // Parent organization choices are companies that own at least one account group among the
        // authorized organizations.
        org.setQFilter(new QFilter("id", QCP.in,getAuthParentOrgList(authOrgList)));//主组织

        BasedataEdit sonOrg = this.getControl("filter_sonorg");
        // Subsidiary choices come from the companies of the bank accounts listed in the group
        // entries, not from the group's own company.
        sonOrg.setQFilter(new QFilter("id", QCP.in,getAuthSonOrgList(authOrgList)));//分子公司

        BasedataEdit currency = this.getControl("filter_currency");
        // The currency range ignores authorization and takes the currency of every account group.
        currency.setQFilter(new QFilter("id", QCP.in,getCurrencyIdList()));//币种

        BasedataEdit bank = this.getControl("filter_bank");
        bank.setQFilter(new QFilter("id", QCP.in,getBankIdList(authOrgList)));//银行

        BasedataEdit accountGroup = this.getControl("filter_accountgroup");
        accountGroup.setQFilter(new QFilter("id", QCP.in,getAccountGroupIdList(authOrgList)));//账户组


        // Runs after the ranges are set; it clears filter_org and then refills it with a default
        // organization.
        this.setDefaultOrg();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            // Changing the dimension starts a search at once, so beforeQuery rebuilds the columns
            // for the new layout without waiting for the user.
            case "filter_dimension":
                ReportFilter rptFilter = this.getControl("reportfilterap");
                rptFilter.search();
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // Checks run in order (period, custom date range, statistics currency), and the first
        // failure shows its tip and blocks the query.
        Map<String, Object> paramMap = SnapDataHelper.transQueryParam(param);
        //统计周期
        String filterPeriod = (String) paramMap.get("filter_period");
        if(EmptyUtil.isEmpty(filterPeriod)){
            this.getView().showTipNotification(ResManager.loadKDString("统计周期条件不能为空。", "TransBillReportFormListPlugin_0", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // Both dates are required only when the period equals the CONSTOM code; for other periods
        // missing dates pass this check.
        if (Objects.equals(StatisCycleEnum.CONSTOM.getCode(), filterPeriod) && (paramMap.get("filter_startdate") == null || paramMap.get("filter_enddate") == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("起止日期条件不能为空。", "TransBillReportFormListPlugin_1", SYSTEM_TYPE, new Object[0]));
            return false;
        }

        // Read from the form model rather than from paramMap, so the check sees the field as the
        // user left it.
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "TransBillReportFormListPlugin_3", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String dimension = (String) this.getModel().getValue("filter_dimension");
        // Passes the chosen dimension into the query filter alongside the standard filter items.
        queryParam.getFilter().addFilterItem("filter_dimension",dimension);

        // Any value other than "bank", including null, falls through to the subsidiary layout.
        if ("bank".equals(dimension)) {
            this.rebuildColumn(BANK_DIMENSION);// 按银行
        } else {
            this.rebuildColumn(SON_ORG_DIMENSION);// 按分子公司
        }

        DynamicObjectCollection sonOrg = (DynamicObjectCollection) this.getModel().getValue("filter_sonorg");
        if (sonOrg != null && !sonOrg.isEmpty()) {
            List<Object> orgIdList = sonOrg.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            // Replaces the filter item's value with the bare id list, so the query side gets ids
            // rather than base data objects.
            queryParam.getFilter().getFilterItem("filter_sonorg").setValue(orgIdList);
        }

        DynamicObjectCollection accountGroup = (DynamicObjectCollection) this.getModel().getValue("filter_accountgroup");
        if (accountGroup != null && !accountGroup.isEmpty()) {
            List<Object> accountGroupIdList = accountGroup.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            queryParam.getFilter().getFilterItem("filter_accountgroup").setValue(accountGroupIdList);
        }

        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // Passes the authorized parent organization ids as "orgIdList", whatever the user picked
        // in filter_org, so the query also receives the same range the picker offered.
        queryParam.getFilter().addFilterItem("orgIdList",getAuthParentOrgList(authOrgList));
    }

    /*
     *  超链接点击
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String field = evt.getFieldName();
        // Only the three amount columns open a detail report; clicks on other hyperlink columns
        // are ignored.
        if ("upamount".equals(field) || "downamount".equals(field) || "differenceamount".equals(field)) {
            int rowIndex = evt.getRowIndex();
            ReportList reportList = (ReportList)evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);

            ReportShowParameter param = new ReportShowParameter();
            // A value on the row takes priority; when the row has none, the form's own selection
            // is passed on. For example, in the bank layout rows carry no sonorgid, so the detail
            // report gets whatever subsidiaries the form had selected.
            if (EmptyUtil.isNoEmpty(rowData.get("parentorgid"))) {
                param.getCustomParams().put("filter_org", new Object[]{rowData.get("parentorgid")});
            }else{
                DynamicObjectCollection parentOrg = (DynamicObjectCollection) this.getModel().getValue("filter_org");
                if (parentOrg != null && !parentOrg.isEmpty()) {
                    Object[] parentOrgIds = parentOrg.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray();
                    param.getCustomParams().put("filter_org", parentOrgIds);
                }
            }

            if (EmptyUtil.isNoEmpty(rowData.get("bankid"))) {
                param.getCustomParams().put("filter_bank", new Object[]{rowData.get("bankid")});
            }else{
                DynamicObjectCollection bank = (DynamicObjectCollection)this.getModel().getValue("filter_bank");
                if (bank != null && !bank.isEmpty()) {
                    Object[] bankIds = bank.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray();
                    param.getCustomParams().put("filter_bank", bankIds);
                }
            }

            if (EmptyUtil.isNoEmpty(rowData.get("sonorgid"))) {
                param.getCustomParams().put("filter_sonorg", new Object[]{rowData.get("sonorgid")});
            }else{
                DynamicObjectCollection sonOrg = (DynamicObjectCollection)this.getModel().getValue("filter_sonorg");
                if (sonOrg != null && !sonOrg.isEmpty()) {
                    Object[] orgIds = sonOrg.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray();
                    param.getCustomParams().put("filter_sonorg", orgIds);
                }
            }

            DynamicObjectCollection currency = (DynamicObjectCollection)this.getModel().getValue("filter_currency");
            if (currency != null && !currency.isEmpty()) {
                Object[] currencyIds = currency.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray();
                param.getCustomParams().put("filter_currency", currencyIds);
            }

            DynamicObjectCollection accountGroup = (DynamicObjectCollection)this.getModel().getValue("filter_accountgroup");
            if (accountGroup != null && !accountGroup.isEmpty()) {
                Object[] accountGroupIds = accountGroup.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray();
                param.getCustomParams().put("filter_accountgroup", accountGroupIds);
            }

            // differenceamount sets no business type, so the detail report receives no
            // filter_biztype and is not limited to upward or downward bills.
            if ("upamount".equals(field)) {
                param.getCustomParams().put("filter_biztype", "fca_transupbill");
            } else if ("downamount".equals(field)) {
                param.getCustomParams().put("filter_biztype", "fca_transdownbill");
            }

            param.getCustomParams().put("filter_period", this.getModel().getValue("filter_period"));
            param.getCustomParams().put("filter_startdate", this.getModel().getValue("filter_startdate"));
            param.getCustomParams().put("filter_enddate", this.getModel().getValue("filter_enddate"));
            // The statistics currency is taken from the clicked row's object instead of the form
            // field.
            param.getCustomParams().put("filter_statcurrency", ((DynamicObject)rowData.get("statcurrency")).getPkValue());
            param.getCustomParams().put("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));
            param.setFormId("transbill_detail_report");
            // Opens the detail report in a new main tab, so the summary stays open.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    /**
     * One company id per matching account group is returned, so the list can hold repeats; it is
     * only used as an IN value.
     */
    private List<Long> getAuthParentOrgList(List<Long> authOrgList){
        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup","company", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("company")).collect(Collectors.toList());
    }

    private List<Long> getAuthSonOrgList(List<Long> authOrgList){
        // Selecting an entry-level field returns one row per entry, so each bank account's company
        // appears once per entry that references it.
        QFilter companyIdFilter = new QFilter("entrys.bankacct.company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup","entrys.bankacct.company", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("entrys.bankacct.company")).collect(Collectors.toList());
    }
    private List<Long> getCurrencyIdList(){
        // A "1 = 1" condition matches every account group.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup","currency", new QFilter[]{filter});
        return groupAccount.stream().map(g -> g.getLong("currency")).collect(Collectors.toList());
    }

    private List<Long> getBankIdList(List<Long> authOrgList){
        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        // Reads the bank through the group's account bank reference, giving one bank id per group.
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup","accountbank.bank.id", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("accountbank.bank.id")).collect(Collectors.toList());
    }

    private List<Long> getAccountGroupIdList(List<Long> authOrgList){
        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup","id", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("id")).collect(Collectors.toList());
    }



    /**
     * 按指定字段顺序重建报表列
     *
     * @param fields 指定的报表列字段顺序
     */
    private void rebuildColumn(String[] fields) {
        // Keeps only the columns named in fields, in that order, matching keys case-insensitively
        // and taking the first match for each name. With BANK_DIMENSION, for example, nine columns
        // remain, starting with sumlevel, and sonorg and sonorgid are removed.
        ReportList listTable = getView().getControl("reportlistap");
        if (fields != null && fields.length >= 1) {
            List<AbstractReportColumn> columns = listTable.getColumns();
            List<AbstractReportColumn> rebuildColumns = new ArrayList<>(fields.length);
            for (String s : fields) {
                String field = s.trim();
                Iterator<AbstractReportColumn> iterator = columns.iterator();
                while (iterator.hasNext()) {
                    ReportColumn column = (ReportColumn) iterator.next();
                    if (column.getFieldKey().equalsIgnoreCase(field)) {
                        rebuildColumns.add(column);
                        break;
                    }
                }
            }

            // If no name matched, the existing columns are left untouched, so the grid is never
            // emptied.
            if (!rebuildColumns.isEmpty()) {
                // Edits the list returned by getColumns in place; no new column list is set on the
                // control.
                columns.clear();
                columns.addAll(rebuildColumns);
            }
        }
    }

    /**
     * 设置默认的主体组织
     */
    private void setDefaultOrg(){
        Long org = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Repeats the authorized organization lookup for the current user with the same permission
        // item as initDefaultQueryParam.
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        //先清空组织字段
        this.getModel().setValue("filter_org",null);
        if (authOrgIds != null && authOrgIds.size() > 0) {
            /**
             * 如果当前组织在有界面模型权限集的组织范围内，则默认当前组织,
             * 如果当前组织不在有界面模型权限集的组织范围内，则取第一个组织。
             */
            if (authOrgIds.contains(org)) {
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(bosOrg);
                this.getModel().setValue("filter_org",collection);
            } else {
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                // The fallback sets the field only when the first authorized organization actually
                // loaded.
                if (EmptyUtil.isNoEmpty(bosOrg)) {
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    collection.add(bosOrg);
                    this.getModel().setValue("filter_org",collection);
                }
            }
        }
    }
}
