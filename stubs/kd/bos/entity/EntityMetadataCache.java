// Stand-in for the host report platform: the type of an entity, by its name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String name) {
        return new DynamicObjectType(name);
    }
}
