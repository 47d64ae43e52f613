/*
 * Save plugin for retroactive adjustment rules: it has the platform load the multi-select org,
 * book type, adjust and out summary keys plus id, and registers one combine validator that checks
 * the rule before it is saved.
 */
package kd.fi.cal.opplugin.setting;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cal.opplugin.validator.CalRetroActiveCombineValidator;

/** 
 * 追溯调整规则保存操作插件 
 */
public class CalRetroActiveAdjuRuleSaveOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	super.onPreparePropertys(e);
        // Fields left off this list are not loaded into the entities that the validator reads.
        e.getFieldKeys().add("mulcalorg");
        e.getFieldKeys().add("mulbooktype");
        e.getFieldKeys().add("muladjustsumkey");
        e.getFieldKeys().add("muloutsumkey");
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalRetroActiveCombineValidator());
    }
}
