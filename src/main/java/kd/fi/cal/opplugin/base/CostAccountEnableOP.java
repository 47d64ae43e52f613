/*
 * Cost account operation that loads the organisation, book type, policy and entry fields read by
 * its validators, and adds three of them: main account, book type and account range.
 */
package kd.fi.cal.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.cal.opplugin.validator.CostAccountIsMainValidator;
import kd.fi.cal.opplugin.validator.CostAccountRangeValidator;
import kd.fi.cal.opplugin.validator.CostAccountTypeValidator;

public class CostAccountEnableOP extends AbstractOperationServicePlugIn {

    /**
     * Only the inherited end-of-transaction behaviour runs; nothing extra happens after commit.
     */
    @Override  //操作事务提交完成后
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Dotted keys load a property of a referenced or entry object, such as the pattern type of
        // the accounting organisation's pattern.
        e.getFieldKeys().add("calorg.id");
        e.getFieldKeys().add("calorg.orgpattern.patterntype");
        e.getFieldKeys().add("ismainaccount");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("booktype");
        e.getFieldKeys().add("booktype.isingroup");
        e.getFieldKeys().add("calpolicy.calbycostelement");
        e.getFieldKeys().add("calsystem");
        e.getFieldKeys().add("orgentry.org");  //归属组织信息值比较
        e.getFieldKeys().add("profitcenterentry.profitcenter");   //利润中心
    }

    @Override
    public void onAddValidators( AddValidatorsEventArgs e ) {
        e.addValidator(new CostAccountIsMainValidator()); //主账号的校验
        e.addValidator(new CostAccountTypeValidator()); //账簿类型校验
        e.addValidator(new CostAccountRangeValidator());
    }

}
