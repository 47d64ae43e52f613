/*
 * Validates each data check task on save: it needs at least one entry row, and no check item may
 * appear on more than one row. Items are matched by their number, and every duplicate adds its own
 * error naming both row numbers.
 */
package kd.fi.cal.opplugin.datacheck;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * desc: 检查任务保存插件
 */
public class DataCheckTaskSavePlugin extends AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] extendEntitys = this.getDataEntities();
                for (ExtendedDataEntity extendEntity : extendEntitys) {
                    DynamicObject task = extendEntity.getDataEntity();
                    DynamicObjectCollection entryCol = task.getDynamicObjectCollection("entryentity");
                    // A null or empty entry collection is rejected. Note that a task whose rows
                    // all lack a check item still passes, because the collection itself is not
                    // empty.
                    if (entryCol != null && !entryCol.isEmpty()) {
                        // Maps each item number to the first row that used it, so later repeats
                        // are always compared against that first row.
                        HashMap<String, DynamicObject> checkItemsMap = new HashMap<>(entryCol.size());
                        for (DynamicObject entry : entryCol) {
                            DynamicObject checkItem = entry.getDynamicObject("checkitem");
                            // Rows with no check item selected are neither recorded nor compared.
                            if (checkItem != null) {
                                String itemNumber = checkItem.getString("number");
                                // If CK01 is on rows 1, 3 and 5, two errors are added, pairing
                                // rows 1 and 3 and then rows 1 and 5, since the map keeps only the
                                // first row.
                                if (checkItemsMap.containsKey(itemNumber)) {
                                    int nowSeq = entry.getInt("seq");
                                    int prevSeq = checkItemsMap.get(itemNumber).getInt("seq");
                                    String errorMsg = String.format(ResManager.loadKDString("第%1$s行和第%2$s行存在重复检查项:%3$s,请修改。", "DataCheckTaskSavePlugin_1", "fi-cal-opplugin", new Object[0]), prevSeq, nowSeq, itemNumber);
                                    this.addErrorMessage(extendEntity, errorMsg);
                                } else {
                                    checkItemsMap.put(itemNumber, entry);
                                }
                            }
                        }
                    } else {
                        this.addErrorMessage(extendEntity, ResManager.loadKDString("至少存在一项检查项。", "DataCheckTaskSavePlugin_0", "fi-cal-opplugin", new Object[0]));
                    }
                }

            }
        });
    }
}
