// Stand-in for the platform type: a base-data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.RefEntityType;

public class BasedataProp extends DynamicProperty {
    public RefEntityType getDynamicComplexPropertyType() {
        return new RefEntityType();
    }
}
