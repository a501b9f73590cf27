// Stand-in for the host report platform: an open form, as its plug-in sees it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    <T> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);
}
