// Stand-in for the platform type: the type a base-data field refers to.
package kd.bos.entity;

public class RefEntityType {

    public String getNameProperty() {
        return "name";
    }
}
