/*
 * Audit plugin for the price provision bill: it loads the header and entry fields it needs, adds
 * an accounting-period validator, and inside the operation transaction passes every audited bill
 * to MaterialCategoryHandle.handle4Bill.
 */
package kd.fi.cal.opplugin.fallprice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.opplugin.validator.AcctPeriodValidator;

public class FallPriceProvBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only registered keys are loaded onto the data entities, so any field read later in this
        // operation must be listed here, including the entry-level stock type, owner, material,
        // storage org and profit center.
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("periodid");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("entry.stocktype");
        e.getFieldKeys().add("entry.owner");
        e.getFieldKeys().add("entry.material");
        e.getFieldKeys().add("entry.storageorgunit");
        e.getFieldKeys().add("entry.profitcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AcctPeriodValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] billInfos = e.getDataEntities();
        MaterialCategoryHandle.handle4Bill(billInfos);
    }
}
