/*
 * Refuses a main cost account when another enabled main account already exists for the same
 * accounting org. For each entity marked as main, the check runs only if the account is already
 * enabled or the operation is enable. It asks cal_bd_costaccount whether any other row has the
 * same calorg and is itself main and enabled.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 主账簿校验器 </p>
 * <p> 同一核算组织只能启用一个主账簿 </p>
 */
public class CostAccountIsMainValidator extends AbstractValidator {

    /**
     * This applies to main accounts already enabled and to any main account under the "enable" operation.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject costAccount = dataEntity.getDataEntity();
            if (!costAccount.getBoolean("ismainaccount")) {
                continue;
            }
            // For example, saving a disabled main account passes even when its org already has an
            // enabled main account.
            if (!costAccount.getBoolean("enable") && !"enable".equals(this.getOperateKey())) {
                continue;
            }
            DynamicObject calOrg = costAccount.getDynamicObject("calorg");
            // An account without an org has nothing to compare against, so it passes without an
            // error.
            if (calOrg == null) {
                continue;
            }
            // 同核算组织下其他启用的主账簿，排除当前账簿
            QFilter filter = new QFilter("calorg", "=", calOrg.getPkValue());
            filter.and("ismainaccount", "=", Boolean.TRUE);
            filter.and("enable", "=", Boolean.TRUE);
            // Excluding its own id keeps an account that is already enabled from matching itself
            // in the stored data.
            filter.and("id", "!=", costAccount.getPkValue());
            if (QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同一核算组织只能启用一个主账簿。",
                        "CostAccountIsMainValidator_0", "fi-cal-opplugin", new Object[0]));
            }
        }
    }
}
