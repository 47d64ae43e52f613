/*
 * Runs the follow-up steps after business logs are re-executed. The first method reloads write-off
 * records of one entity and hands them, with an action name, to the cal CalBizService doService
 * call. The second compares successful audit logs with the bills' cost records and rewrites the
 * logs of bills that have no cost record. The two methods share no state and can be called in any
 * order.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 核算业务处理日志重新执行的后续处理。
 */
public class CalProcessReExcuteHandle {

    /**
     * 重新执行采购/销售核销：核销记录交核算服务，按其主单据重新生成核算成本记录。
     */
    public void writeOffBillReExcuter(String writeOffEntityNumber, Set<Long> writeOffRecordIds, String actionName) {
        DynamicObject[] records = BusinessDataServiceHelper.load(writeOffRecordIds.toArray(),
                EntityMetadataCache.getDataEntityType(writeOffEntityNumber));
        // The action name and the loaded records go in as the first and third arguments, with null
        // between them; if no record was loaded, no service call is made.
        if (records.length > 0) {
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                    new Object[] {actionName, null, records});
        }
    }

    /**
     * 处理完成后，对审核单据再处理一次：审核日志已置成功、单据却没有核算成本记录时（组织下没有启用的主账簿），
     * 日志改为失败。
     */
    public void handle(Map<String, List<Long>> entityToAuditBillIds) {
        // Logs to rewrite are gathered across all entity types and written in one save at the end.
        List<DynamicObject> failed = new ArrayList<>();
        for (Entry<String, List<Long>> entry : entityToAuditBillIds.entrySet()) {
            // Reads this entity's cost records to learn which bill ids are costed; one cost record
            // is enough to count a bill.
            QFilter recordFilter = new QFilter("bizbillid", "in", entry.getValue());
            recordFilter.and("bizentityobject.number", "=", entry.getKey());
            Set<Long> costedIds = new HashSet<>();
            for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "bizbillid", recordFilter.toArray())) {
                costedIds.add(record.getLong("bizbillid"));
            }
            // Loads only the successful audit logs of the same bills, with the fields that are
            // about to be rewritten.
            QFilter logFilter = new QFilter("bizbillid", "in", entry.getValue());
            logFilter.and("bizentityobject.number", "=", entry.getKey());
            logFilter.and("actionname", "=", ActionEnum.AUDIT.getValue());
            logFilter.and("success", "=", "1");
            for (DynamicObject log : BusinessDataServiceHelper.load("cal_businesslog", "bizbillid,success,log,log_tag", logFilter.toArray())) {
                // Example: bills 1 and 2 were audited successfully but only bill 1 has a cost
                // record, so only bill 2's log changes.
                if (!costedIds.contains(log.getLong("bizbillid"))) {
                    String msg = ResManager.loadKDString("单据所属组织没有启用的主成本账簿，未生成核算成本记录。",
                            "CalProcessReExcuteHandle_0", "fi-cal-business");
                    // Status 3 is set, and both log and log_tag receive the same message.
                    log.set("success", "3");
                    log.set("log", msg);
                    log.set("log_tag", msg);
                    failed.add(log);
                }
            }
        }
        // The save runs even when nothing was collected, and then gets an empty array.
        SaveServiceHelper.save(failed.toArray(new DynamicObject[0]));
    }
}
