// Stand-in for the host report platform: a list of records (query results, entries, multi-basedata values).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
