/*
 * Re-executes a cost-accounting action for business bills and closes the matching running business
 * logs with the outcome. doService takes bills, or loads them by id, and swaps each write-off
 * record for its main bill. It then calls execute, which deletes the bill's existing cost records
 * and, unless the action is un-audit or un-submit, creates one record per enabled main cost
 * account of the bill's organization. Each bill runs in its own try block, so a failure marks only
 * that bill's logs with status "3" and the loop goes on; a success writes status "1". Subclasses
 * override execute to change the per-bill work while keeping this logging loop.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CostRecordHelper;

/**
 * 核算业务服务：按业务单据重新执行核算动作（审核、提交、重同步重新生成单据的核算成本记录，
 * 核销、反核销重新生成核销主单据的核算成本记录，反审核、反提交删除核算成本记录），并把执行结果写回核算业务处理日志。
 */
public class CalBizServiceImpl {

    /**
     * Actions for which execute only deletes cost records and creates none.
     */
    private static final List<String> REMOVE_ACTIONS = Arrays.asList(ActionEnum.UN_AUDIT.getValue(), ActionEnum.UN_SUBMIT.getValue());

    /**
     * Maps a write-off action to the entity of the main bill to re-cost; actions not in the map
     * work on the bill passed in.
     */
    private static final Map<String, String> WRITEOFF_MAIN_ENTITY = new HashMap<>(4);

    static {
        // Each write-off and its reversal map to the same entity, so both rebuild the records of
        // the same main bill.
        WRITEOFF_MAIN_ENTITY.put(ActionEnum.PUR_WRITEOFF.getValue(), "im_purinbill");
        WRITEOFF_MAIN_ENTITY.put(ActionEnum.PUR_UN_WRITEOFF.getValue(), "im_purinbill");
        WRITEOFF_MAIN_ENTITY.put(ActionEnum.SALE_WRITEOFF.getValue(), "im_saloutbill");
        WRITEOFF_MAIN_ENTITY.put(ActionEnum.SALE_UN_WRITEOFF.getValue(), "im_saloutbill");
    }

    public void doService(String action, Map<String, Object> params, Set<Long> billIds, String entityNumber) {
        // Loads the bills of the given entity by id and hands them to the array overload. billIds
        // must not be null.
        doService(action, params, BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    public void doService(String action, Map<String, Object> params, DynamicObject[] bills) {
        String doneMsg = ResManager.loadKDString("执行成功。", "CalBizServiceImpl_0", "fi-cal-mservice");
        if (bills == null) {
            // A log not tied to one bill has nothing to redo on a bill.
            finishLogs(action, 0L, "1", doneMsg);
            return;
        }
        for (DynamicObject bill : bills) {
            // The log key is always the id of the bill passed in, even when a write-off swaps in
            // the main bill below.
            long billId = Long.parseLong(String.valueOf(bill.getPkValue()));
            String mainEntity = WRITEOFF_MAIN_ENTITY.get(action);
            DynamicObject costBill = bill;
            if (mainEntity != null) {
                // A write-off re-costs the main bill of the write-off record. Without a main bill
                // the log is left to the caller, which closes it.
                costBill = BusinessDataServiceHelper.loadSingle(bill.get("billid"), mainEntity);
                if (costBill == null) {
                    continue;
                }
            }
            try {
                // execute and finishLogs run per bill, so the logs of earlier bills are already
                // saved when a later bill fails.
                execute(action, costBill);
                finishLogs(action, billId, "1", doneMsg);
            } catch (RuntimeException ex) {
                // Only RuntimeException is caught. Its message becomes the log text, and the loop
                // continues with the next bill.
                finishLogs(action, billId, "3", ex.getMessage());
            }
        }
    }

    protected void execute(String action, DynamicObject bill) {
        // The delete runs for every action and matches the same bill id and entity that creation
        // writes, so re-running an action replaces the bill's records instead of adding a second
        // set.
        String entityNumber = bill.getDataEntityType().getName();
        QFilter filter = new QFilter("bizbillid", "=", bill.getPkValue());
        filter.and("bizentityobject.number", "=", entityNumber);
        CostRecordHelper.delete(filter);
        if (!REMOVE_ACTIONS.contains(action)) {
            createCostRecords(entityNumber, bill);
        }
    }

    /**
     * One cost record of the bill in each enabled main cost account of the bill's organization.
     */
    private void createCostRecords(String entityNumber, DynamicObject bill) {
        // An organization with two enabled main cost accounts gets two records, one per account.
        // With no such account, an empty array is saved and the bill is left without records.
        DynamicObject entityObject = QueryServiceHelper.queryOne("bos_entityobject", "id",
                new QFilter("number", "=", entityNumber).toArray());
        DynamicObject org = bill.getDynamicObject("org");
        // The business exception thrown here is caught in doService and recorded as status "3".
        if (entityObject == null || org == null) {
            throw new KDBizException(ResManager.loadKDString("业务单据缺少业务对象或组织，无法生成核算成本记录。",
                    "CalBizServiceImpl_1", "fi-cal-mservice"));
        }
        QFilter acctFilter = new QFilter("calorg", "=", org.getPkValue());
        acctFilter.and("enable", "=", Boolean.TRUE);
        acctFilter.and("ismainaccount", "=", Boolean.TRUE);
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id", acctFilter.toArray())) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
            record.set("costaccount", acct.getLong("id"));
            record.set("bizentityobject", entityObject.getLong("id"));
            record.set("bizbillid", bill.getPkValue());
            record.set("billnumber", bill.getString("billno"));
            record.set("bookdate", bill.getDate("biztime"));
            record.set("auditor", bill.getDynamicObject("auditor"));
            record.set("storageorgunit", org);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * Records the outcome in the running (status 2) business logs of this bill and action.
     */
    private void finishLogs(String action, long billId, String success, String msg) {
        // Only logs still at status "2" for this bill id and action are updated, so logs already
        // closed keep their outcome. When none match, an empty array is saved.
        QFilter filter = new QFilter("bizbillid", "=", billId);
        filter.and("actionname", "=", action);
        filter.and("success", "=", "2");
        DynamicObject[] logs = BusinessDataServiceHelper.load("cal_businesslog", "success,exetime,log,log_tag", filter.toArray());
        for (DynamicObject log : logs) {
            log.set("success", success);
            log.set("exetime", TimeServiceHelper.now());
            // The same text goes into both log and log_tag.
            log.set("log", msg);
            log.set("log_tag", msg);
        }
        SaveServiceHelper.save(logs);
    }
}
