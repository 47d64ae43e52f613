/*
 * Adds an error for each cost account being operated on that has any row in cal_balance or cal_bal
 * referencing it.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 基础资料修改校验器 </p>
 * <p> 成本账簿已有余额数据（cal_balance、cal_bal）时，不允许修改核算组织、核算体系或核算政策 </p>
 */
public class BaseDataModifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject costAccount = dataEntity.getDataEntity();
            Object pk = costAccount.getPkValue();
            QFilter[] filters = new QFilter("costaccount", "=", pk).toArray();
            // cal_bal is queried only when cal_balance has no row for the account. The error is
            // raised whenever such rows exist, whatever fields the operation carries; the message
            // shows the account number and the operation name.
            if (QueryServiceHelper.exists("cal_balance", filters) || QueryServiceHelper.exists("cal_bal", filters)) {
                String msg = ResManager.loadKDString("成本账簿“%1$s”已有余额数据，%2$s时不能修改核算组织、核算体系或核算政策。",
                        "BaseDataModifyValidator_0", "fi-cal-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, String.format(msg, costAccount.getString("number"), this.getOperationName()));
            }
        }
    }
}
