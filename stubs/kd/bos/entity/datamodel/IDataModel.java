// Stand-in for the host report platform: the values of a form's fields.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObjectType getDataEntityType();
}
