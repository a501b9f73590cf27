// Stand-in for the host report platform: a field of a report's filter panel, from its metadata;
// type is "basedata", "multi-basedata", "date" or "plain".
package kd.bos.entity.property;

public class FieldProp {

    private final String name;
    private final String type;
    private final String entity;

    public FieldProp(String name, String type, String entity) {
        this.name = name;
        this.type = type;
        this.entity = entity;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getEntity() {
        return entity;
    }
}
