/*
 * Prevents deleting bills that were generated from a stored initial inventory bill. It groups the
 * batch bills by their bizbillid and looks those ids up in im_initbill, limited to billstatus C.
 * Every bill whose source id is found gets a message.
 */
package kd.fi.cal.opplugin.validator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public class InitBillDelete4EntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> inv_im_ids = new HashSet<>();
        Map<Long, List<ExtendedDataEntity>> inv_im_id_bill = new HashMap<>();
        for (ExtendedDataEntity billInfo : getDataEntities()) {
            long init_im_id = billInfo.getDataEntity().getLong("bizbillid");
            // A zero bizbillid means the bill has no source, so it is never checked.
            if (init_im_id != 0) {
                inv_im_ids.add(init_im_id);
                // Several bills may share one bizbillid; each of them receives the message.
                inv_im_id_bill.computeIfAbsent(init_im_id, k -> new ArrayList<>()).add(billInfo);
            }
        }
        if (!inv_im_ids.isEmpty()) {
            List<OrmInput> inputs = new ArrayList<>();
            // Ids are queried in chunks of 1000, one OrmInput each, and Algo reads them as one
            // dataset; for example, 2500 ids give chunks of 1000, 1000 and 500.
            Lists.partition(new ArrayList<>(inv_im_ids), 1000)
                .forEach(ids -> inputs.add(new OrmInput(this.getClass().getName(), "im_initbill", "id",
                    new QFilter[]{new QFilter("id", "in", ids), new QFilter("billstatus", "=", "C")})));
            if (inputs.isEmpty()) {
                return;
            }
            Set<Long> exist_inv_im_ids = new HashSet<>();
            Algo algo = Algo.create(this.getClass().getName());
            try (DataSet dataSet = algo.createDataSet(inputs.toArray(new OrmInput[0]))) {
                for (Row row : dataSet) {
                    exist_inv_im_ids.add(row.getLong("id"));
                }
            }
            // After this, only ids found in im_initbill with status C remain, and only their bills
            // get the message.
            inv_im_ids.retainAll(exist_inv_im_ids);
        }
        if (!inv_im_ids.isEmpty()) {
            for (Long invImId : inv_im_ids) {
                for (ExtendedDataEntity billInfo : inv_im_id_bill.get(invImId)) {
                    addMessage(billInfo, ResManager.loadKDString("初始库存单同步生成的单据，不允许删除。", "CalBillDelete4EntryStatusValidator_1", "fi-cal-opplugin", new Object[0]));
                }
            }
        }
    }

}
