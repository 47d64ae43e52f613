// Stand-in for the platform type: a multi-select combo field.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class MulComboProp extends DynamicProperty {
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        if (getItems() != null) {
            for (String item : getItems()) {
                list.add(new ValueMapItem(item));
            }
        }
        return list;
    }
}
