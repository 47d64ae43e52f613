/*
 * Checks, without changing any data, that a bill's cost records fit the action. The inherited
 * doService loop writes status "1" when execute returns and status "3", with the message, when it
 * throws.
 */
package kd.fi.cal.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 核算检查服务：不改动核算数据，只检查单据的核算成本记录与日志动作是否相符
 * （审核类动作须已有成本记录，反审核类动作须已无成本记录），结果写回核算业务处理日志。
 */
public class CalCheckServiceImpl extends CalBizServiceImpl {

    @Override
    protected void execute(String action, DynamicObject bill) {
        QFilter filter = new QFilter("bizbillid", "=", bill.getPkValue());
        filter.and("bizentityobject.number", "=", bill.getDataEntityType().getName());
        boolean hasRecord = QueryServiceHelper.exists("cal_costrecord", filter.toArray());
        boolean remove = ActionEnum.UN_AUDIT.getValue().equals(action) || ActionEnum.UN_SUBMIT.getValue().equals(action);
        // Un-audit or un-submit with records fails with "still has records". Any other action
        // without records fails with "no records". The other two combinations pass.
        if (hasRecord == remove) {
            String msg = remove ? ResManager.loadKDString("单据仍有核算成本记录。", "CalCheckServiceImpl_0", "fi-cal-mservice")
                    : ResManager.loadKDString("单据没有核算成本记录。", "CalCheckServiceImpl_1", "fi-cal-mservice");
            throw new KDBizException(msg);
        }
    }
}
