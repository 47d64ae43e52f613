// Stand-in for the platform type: the persistence state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return owner.fromDatabase;
    }
}
