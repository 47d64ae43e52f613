// Stand-in for the platform type: the type a base-data field refers to.
package kd.bos.entity;

public class RefEntityType {
    private final String entity;

    public RefEntityType(String entity) {
        this.entity = entity;
    }

    public String getName() {
        return entity;
    }

    public String getNameProperty() {
        return "name";
    }
}
