/*
 * Drives a detail report form whose filters and drill-down all center on account groups
 * (fca_acctgroup). initDefaultQueryParam runs first: it limits each filter's selectable records to
 * data linked to the user's authorized organizations, then fills the filters either from values
 * passed by a parent report or with a default organization. verifyQuery blocks the search until
 * required conditions are filled. beforeQuery then adds the organization scope and turns
 * multi-select filters into plain id lists. Clicking a bill number opens that bill read-only in a
 * new tab.
 */
package kd.tmc.fca.report.form;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.IReportListModel;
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

public class TransBillDetailReportFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Resource project passed to ResManager.loadKDString when loading the tip messages in
     * verifyQuery.
     */
    private static final String SYSTEM_TYPE = "tmc-fca-report";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes clicks on report list hyperlinks to hyperLinkClick below.
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        BasedataEdit accountGroup = this.getControl("filter_accountgroup");
        // Before the account group picker opens, only groups whose company is among the currently
        // selected parent organizations are offered; with no parent organization selected, no
        // extra filter is added.
        accountGroup.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection parentOrg = (DynamicObjectCollection)this.getModel().getValue("filter_org");
            if (parentOrg != null && !parentOrg.isEmpty()) {
                // Each entry of a multi-select basedata value wraps the referenced record under
                // "fbasedataid", so its primary key is the organization id.
                List<Object> orgIdList = parentOrg.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                evt.getCustomQFilters().add(new QFilter("company", QCP.in, orgIdList));
            }
        });
    }
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        //查询用户的授权的组织，
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        BasedataEdit org = this.getControl("filter_org");
        org.setQFilter(new QFilter("id", QCP.in, getAuthParentOrgList(authOrgList)));
        BasedataEdit sonOrg = this.getControl("filter_sonorg");
        sonOrg.setQFilter(new QFilter("id", QCP.in, getAuthSonOrgList(authOrgList)));
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        BasedataEdit currency = this.getControl("filter_currency");
        currency.setQFilter(new QFilter("id", QCP.in, getCurrencyIdList()));
        BasedataEdit bank = this.getControl("filter_bank");
        bank.setQFilter(new QFilter("id", QCP.in, getBankIdList(authOrgList)));
        BasedataEdit accountGroup = this.getControl("filter_accountgroup");
        accountGroup.setQFilter(new QFilter("id", QCP.in, getAccountGroupIdList(authOrgList)));
        // When opened from transbill_report, the parent's filter values arrive as custom params.
        // Multi-select ids come as JSONArray and are converted to Object[] for setValue. The
        // search then runs at once, without the user clicking.
        if ("transbill_report".equals(formShowParameter.getParentFormId())) {
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams.get("filter_org") != null) {
                JSONArray parentOrgIds = (JSONArray)customParams.get("filter_org");
                this.getModel().setValue("filter_org", parentOrgIds.toArray());
            }

            if (customParams.get("filter_bank") != null) {
                JSONArray bankIds = (JSONArray)customParams.get("filter_bank");
                this.getModel().setValue("filter_bank", bankIds.toArray());
            }

            if (customParams.get("filter_sonorg") != null) {
                JSONArray sonOrgIds = (JSONArray)customParams.get("filter_sonorg");
                this.getModel().setValue("filter_sonorg", sonOrgIds.toArray());
            }

            if (customParams.get("filter_currency") != null) {
                JSONArray currencyIds = (JSONArray)customParams.get("filter_currency");
                this.getModel().setValue("filter_currency", currencyIds.toArray());
            }

            if (customParams.get("filter_accountgroup") != null) {
                JSONArray accountGroupIds = (JSONArray)customParams.get("filter_accountgroup");
                this.getModel().setValue("filter_accountgroup", accountGroupIds.toArray());
            }

            if (customParams.get("filter_biztype") != null) {
                this.getModel().setValue("filter_biztype", customParams.get("filter_biztype"));
            }

            // These five fields are copied without a null check, so a key the parent did not send
            // clears that field.
            this.getModel().setValue("filter_period", customParams.get("filter_period"));
            this.getModel().setValue("filter_startdate", customParams.get("filter_startdate"));
            this.getModel().setValue("filter_enddate", customParams.get("filter_enddate"));
            this.getModel().setValue("filter_statcurrency", customParams.get("filter_statcurrency"));
            this.getModel().setValue("filter_currencyunit", customParams.get("filter_currencyunit"));
            ReportFilter rptFilter = this.getControl("reportfilterap");
            rptFilter.search();
        } else {
            // Opened directly, only the organization filter gets a default value.
            this.setDefaultOrg();
        }

    }
    /**
     * Adds "orgIdList" to the query filter as the organization scope and rewrites multi-select
     * filter items as id lists for the query side.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String queryAuth = (String)this.getModel().getValue("filter_queryauth");
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // With "parentorg", scope is the companies that own account groups. Any other value,
        // including null, scopes to the companies of the bank accounts listed in group entries.
        if ("parentorg".equals(queryAuth)) {
            queryParam.getFilter().addFilterItem("orgIdList", this.getAuthParentOrgList(authOrgList));
        } else {
            queryParam.getFilter().addFilterItem("orgIdList", this.getAuthSonOrgList(authOrgList));
        }

        // The raw filter value is a collection of entry objects, so it is replaced by the list of
        // referenced primary keys. When nothing is selected, the item keeps its original value.
        DynamicObjectCollection sonOrg = (DynamicObjectCollection)this.getModel().getValue("filter_sonorg");
        if (sonOrg != null && !sonOrg.isEmpty()) {
            List<Object> orgIdList = sonOrg.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            queryParam.getFilter().getFilterItem("filter_sonorg").setValue(orgIdList);
        }

        DynamicObjectCollection accountGroup = (DynamicObjectCollection)this.getModel().getValue("filter_accountgroup");
        if (accountGroup != null && !accountGroup.isEmpty()) {
            List<Object> accountGroupIdList = accountGroup.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            queryParam.getFilter().getFilterItem("filter_accountgroup").setValue(accountGroupIdList);
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // transQueryParam flattens the query filter into a map keyed by field name, which the
        // checks below read.
        Map<String, Object> paramMap = SnapDataHelper.transQueryParam(queryParam);
        String filterPeriod = (String)paramMap.get("filter_period");
        // Checks run in a fixed order and the first failure shows a tip and returns false. The
        // order is period, then start and end dates, then business type, then statistics currency.
        // For example, a CONSTOM period with a start date but a null end date fails on the date
        // check and never reaches the business type check.
        if (EmptyUtil.isEmpty(filterPeriod)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计周期条件不能为空。", "TransBillReportFormListPlugin_0", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // Start and end dates are required only when the period equals the CONSTOM code. Other
        // periods skip this check entirely.
        if (Objects.equals(StatisCycleEnum.CONSTOM.getCode(), filterPeriod) && (paramMap.get("filter_startdate") == null || paramMap.get("filter_enddate") == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("起止日期条件不能为空。", "TransBillReportFormListPlugin_1", SYSTEM_TYPE, new Object[0]));
            return false;
        }else if (EmptyUtil.isEmpty(paramMap.get("filter_biztype"))) {
            this.getView().showTipNotification(ResManager.loadKDString("业务种类不能为空。", "TransBillReportFormListPlugin_2", SYSTEM_TYPE, new Object[0]));
            return false;
        }else if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "TransBillReportFormListPlugin_3", SYSTEM_TYPE, new Object[0]));
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the billno column reacts. Clicks on other hyperlink columns are ignored.
        if ("billno".equals(evt.getFieldName())) {
            int rowIndex = evt.getRowIndex();
            ReportList reportList = (ReportList)evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            // The row's "id" is the bill's primary key, and its "biztype" value is used directly
            // as the form id to open. So biztype must hold a form identifier for the drill-down to
            // work.
            String sourceBillId = rowData.getString("id");
            String bizType = rowData.getString("biztype");
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(sourceBillId);
            // Passes this report's own parent form id to the opened bill.
            parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId(bizType);
            this.getView().showForm(parameter);
        }
    }
    /**
     * Returns the company of every account group owned by an authorized organization. There is one
     * element per matching group row, so ids can repeat, and the list is empty when no group
     * matches.
     */
    private List<Long> getAuthParentOrgList(List<Long> authOrgList) {
        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup", "company", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("company")).collect(Collectors.toList());
    }
    /**
     * Returns the companies of the bank accounts in account group entries, limited to authorized
     * companies. There is one element per entry row, so a company with several accounts appears
     * several times.
     */
    private List<Long> getAuthSonOrgList(List<Long> authOrgList) {
        QFilter companyIdFilter = new QFilter("entrys.bankacct.company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup", "entrys.bankacct.company", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("entrys.bankacct.company")).collect(Collectors.toList());
    }

    private List<Long> getCurrencyIdList() {
        // "1" equals 1 matches every row, so the currency options cover all account groups
        // regardless of authorization.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup", "currency", new QFilter[]{filter});
        return groupAccount.stream().map(g -> g.getLong("currency")).collect(Collectors.toList());
    }

    /**
     * Bank options come from each authorized group's accountbank reference, one id per group row.
     */
    private List<Long> getBankIdList(List<Long> authOrgList) {
        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup", "accountbank.bank.id", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("accountbank.bank.id")).collect(Collectors.toList());
    }

    /**
     * Account group options are the ids of groups owned by authorized organizations, which also
     * bounds the F7 filter added in registerListener.
     */
    private List<Long> getAccountGroupIdList(List<Long> authOrgList) {
        QFilter companyIdFilter = new QFilter("company", QCP.in, authOrgList);
        DynamicObjectCollection groupAccount = QueryServiceHelper.query("fca_acctgroup", "id", new QFilter[]{companyIdFilter});
        return groupAccount.stream().map(g -> g.getLong("id")).collect(Collectors.toList());
    }
    private void setDefaultOrg() {
        // Prefers the current organization if the user is authorized for it. Otherwise it falls
        // back to the first authorized organization.
        Long org = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // Clearing first means a user with no authorized organizations ends with an empty
        // organization filter.
        this.getModel().setValue("filter_org", null);
        if (authOrgIds != null && authOrgIds.size() > 0) {
            if (authOrgIds.contains(org)) {
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                // The filter is multi-select, so the single loaded bos_org record is wrapped in a
                // collection before setValue.
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(bosOrg);
                this.getModel().setValue("filter_org", collection);
            } else {
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                // The fallback organization is set only when the load returned a record. The
                // current-organization branch above sets whatever loadSingle returns.
                if (EmptyUtil.isNoEmpty(bosOrg)) {
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    collection.add(bosOrg);
                    this.getModel().setValue("filter_org", collection);
                }
            }
        }

    }
}
