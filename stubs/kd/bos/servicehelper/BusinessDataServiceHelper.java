// Stand-in for the host report platform: loads a record of the in-memory database by pk.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }
}
