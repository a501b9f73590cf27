// Stand-in for the host report platform: a report opened from its metadata,
// metadata/<formId>.json on the class path: its filter model, its controls (reportlistap,
// reportfilterap, a BasedataEdit per basedata field) and its form plug-in, which gets
// registerListener, then initDefaultQueryParam. The forms it shows are kept: a form with metadata
// as the ReportView it opens, any other (a bill) as its show parameter, for the host to display.
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ReportModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView implements IFormView {

    private final ReportShowParameter parameter;
    private final JSONObject metadata;
    private final ReportModel model;
    private final Map<String, Object> controls = new HashMap<>();
    private final AbstractReportFormPlugin plugin;
    private final List<String> tips = new ArrayList<>();
    private final List<Object> shownForms = new ArrayList<>();

    public ReportView(ReportShowParameter parameter) {
        this.parameter = parameter;
        this.metadata = JSON.parseObject(read(parameter.getFormId()));
        List<FieldProp> fields = new ArrayList<>();
        Map<String, Object> defaults = new HashMap<>();
        for (Object item : metadata.getJSONArray("fields")) {
            JSONObject field = (JSONObject) item;
            FieldProp prop = new FieldProp(field.getString("key"), field.getString("type"), field.getString("entity"));
            fields.add(prop);
            defaults.put(prop.getName(), field.get("default"));
            if (prop.getEntity() != null) {
                controls.put(prop.getName(), new BasedataEdit(prop.getEntity()));
            }
        }
        List<ReportColumn> columns = new ArrayList<>();
        for (Object item : metadata.getJSONArray("columns")) {
            columns.add(new ReportColumn(((JSONObject) item).getString("key"), ((JSONObject) item).getString("entity")));
        }
        controls.put("reportlistap", new ReportList(columns));
        controls.put("reportfilterap", new ReportFilter(this));
        this.plugin = newInstance(metadata.getString("formPlugin"));
        this.model = new ReportModel(parameter.getFormId(), fields, defaults, plugin::propertyChanged);
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
        plugin.initDefaultQueryParam(new ReportQueryParam());
    }

    /** The filter panel's search: verifyQuery, then beforeQuery and a new data plug-in's query into the list. */
    public void search() {
        ReportQueryParam queryParam = new ReportQueryParam();
        model.getFields().forEach(field -> queryParam.getFilter().addFilterItem(field.getName(), model.getFilterValue(field.getName())));
        if (!plugin.verifyQuery(queryParam)) {
            return;
        }
        ReportList list = getControl("reportlistap");
        list.resetColumns();
        plugin.beforeQuery(queryParam);
        AbstractReportListDataPlugin dataPlugin = newInstance(metadata.getString("dataPlugin"));
        list.setData(dataPlugin.query(queryParam, null));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public ReportModel getModel() {
        return model;
    }

    @Override
    public ReportShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void showTipNotification(String message) {
        // The platform shows the message to the user on the page; this stub only keeps it in tips
        // and prints it to standard output.
        tips.add(message);
        System.out.println("提示: " + message);
    }

    /** Custom params travel as JSON, as between the platform's pages; an unset parent is this form. */
    @Override
    public void showForm(FormShowParameter shown) {
        Map<String, Object> customParams = JSON.parseObject(JSON.toJSONString(shown.getCustomParams()));
        shown.getCustomParams().clear();
        shown.getCustomParams().putAll(customParams);
        if (shown.getParentFormId() == null) {
            shown.setParentFormId(parameter.getFormId());
        }
        boolean isReport = ReportView.class.getResource(resource(shown.getFormId())) != null;
        // Nothing is displayed here, unlike the platform; a shown report is built at once, so its
        // plug-in's registerListener and initDefaultQueryParam run before showForm returns.
        shownForms.add(isReport ? new ReportView((ReportShowParameter) shown) : shown);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<Object> getShownForms() {
        return shownForms;
    }

    private static String resource(String formId) {
        return "/metadata/" + formId + ".json";
    }

    private static String read(String formId) {
        try (InputStream in = ReportView.class.getResourceAsStream(resource(formId))) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for form " + formId);
            }
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
