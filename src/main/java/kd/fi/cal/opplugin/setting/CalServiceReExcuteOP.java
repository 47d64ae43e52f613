/*
 * Re-runs selected cost-accounting sync log entries as an operation plug-in. The validator rejects
 * closed logs, and rejects audit and un-audit logs while warehouse business-finance integration is
 * on. It also checks which referenced business bills still exist and passes the ids of logs whose
 * bill is gone to the transaction step through the operation variable notexitbizbillId. The
 * transaction step first closes failed resync logs whose bill was audited again later and sets the
 * other logs to success 2, then dispatches each log by its action: single service calls for most
 * actions, merged and paged calls for audit and un-audit, and a batch handler for purchase and
 * sales write-offs. Finally it closes logs whose bill or write-off main bill is missing, and runs
 * a follow-up handler on the audited bills.
 */
package kd.fi.cal.opplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.ScmParamsHelper;

import org.apache.commons.lang.StringUtils;

/**
 * The field keys added in onPreparePropertys are the ones the validator and the transaction step
 * read from each log, and the ones written back when logs are closed.
 */
public class CalServiceReExcuteOP extends AbstractOperationServicePlugIn {

    /**
     * Registers one anonymous validator; besides error messages, its only output is the
     * notexitbizbillId operation variable, which is read at the end of beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //校验启用业财一体时不让执行
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Read once per validation run; it decides both whether audit and un-audit logs
                // are refused and whether audit logs are left out of the missing-bill list.
                boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");//仓库启用业财一体
                String bizFinIntMsg = ResManager.loadKDString("已启用业财一体化，实时生成凭证，不允许使用此功能。",
                        "BizFinIntHelper_0", "fi-cal-opplugin");
                // Groups bill ids by business entity number so that existence can be checked with
                // one query per entity; after the next loop each list holds only ids that were
                // found, or the entry is null when none were.
                Map<String, List<Long>> entity4BizIdMap = new HashMap<>(16);
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObject info = entity.getDataEntity();
                    String actioname = info.getString("actionname");
                    long bizBillId = info.getLong("bizbillid");

                    // Both directions of audit are refused under integration, as the message text
                    // states.
                    boolean isAuditUnAudit = ActionEnum.UN_AUDIT.getValue().equals(actioname) || ActionEnum.AUDIT.getValue().equals(actioname);
                    if (isBizFinInt && isAuditUnAudit) {
                        this.addErrorMessage(entity, bizFinIntMsg);
                    } else if (!ActionEnum.UN_AUDIT.getValue().equals(actioname)
                            && bizBillId != 0) {

                        // Reached for every log that is not un-audit, carries a non-zero bill id
                        // and was not rejected above, so an audit log under integration is never
                        // grouped.
                        String bizEntityNumber = info.getDynamicObject("bizentityobject").getString("number");
                        List<Long> bizIdList = entity4BizIdMap.get(bizEntityNumber);
                        if (bizIdList == null) {
                            bizIdList = new ArrayList<>(16);
                        }
                        // The same bill id can be added more than once when several logs point to
                        // one bill; the in-filter below is unaffected, and each copy is filtered
                        // on its own.
                        bizIdList.add(info.getLong("bizbillid"));
                        // The put is needed for a list created just above; for an existing list it
                        // stores the same reference again.
                        entity4BizIdMap.put(bizEntityNumber, bizIdList);
                    }
                }

                for (Entry<String, List<Long>> entry : entity4BizIdMap.entrySet()) {
                    String bizEntityNumber = entry.getKey();
                    List<Long> bizIdList = entry.getValue();
                    // Returns only those ids that still exist in that entity's table.
                    DynamicObjectCollection bizBillCol = QueryServiceHelper.query(bizEntityNumber, "id",
                            new QFilter[] {new QFilter("id", "in", bizIdList)});

                    if (bizBillCol.isEmpty()) {
                        // When no bill survives, the entry is set to null rather than emptied, and
                        // the second loop treats null the same as a missing bill.
                        entity4BizIdMap.put(bizEntityNumber, null);
                        continue;
                    }
                    Set<Long> existBizIdSet = new HashSet<>(bizBillCol.size());
                    for (DynamicObject bill : bizBillCol) {
                        existBizIdSet.add(bill.getLong("id"));
                    }

                    // Walks from the end so that a removal never shifts an index still to be
                    // visited; the cast to Long selects remove(Object), so the id is removed by
                    // value and not taken as an index. Example: [7,8,9] with only 8 existing gives
                    // i=2 removes 9, i=1 keeps 8, i=0 removes 7, leaving [8].
                    for (int i = bizIdList.size() - 1; i >= 0; i--) {
                        long id = bizIdList.get(i);
                        if (!existBizIdSet.contains(id)) {
                            bizIdList.remove((Long)id);
                        }
                    }
                    existBizIdSet.clear();
                }

                // Collects the logs whose bill was not found; the transaction step later closes
                // them as deleted.
                Set<Long> updateLogSet = new HashSet<>(16);
                // Second pass over the same entities using the filtered map; logs with bill id 0
                // are neither reported missing nor checked for being closed.
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObject info = entity.getDataEntity();
                    long bizBillId = info.getLong("bizbillid");
                    if (bizBillId != 0) {
                        String bizEntityNumber = info.getDynamicObject("bizentityobject").getString("number");
                        String bizEntityName = info.getDynamicObject("bizentityobject").getString("name");
                        String bizbillnumber = info.getString("bizbillnumber");
                        String actioname = info.getString("actionname");

                        // May be null when the entity had no surviving bill, or when no log of
                        // this entity was grouped, for example un-audit logs or audit logs under
                        // integration.
                        List<Long> bizIdList = entity4BizIdMap.get(bizEntityNumber);

                        if ((!ActionEnum.UN_AUDIT.getValue().equals(actioname))
                            && !ActionEnum.UN_SUBMIT.getValue().equals(actioname) && !(isBizFinInt && ActionEnum.AUDIT.getValue().equals(actioname))
                            && (bizIdList == null || !bizIdList.contains(bizBillId))) {
                            // Un-audit and un-submit logs are left out because the transaction can
                            // rebuild those bills from cost records; audit logs refused above under
                            // integration were never looked up. Log ids are collected here, not
                            // bill ids.
                            updateLogSet.add(info.getLong("id"));
                        }
                        // A closed log is refused whatever its action or bill state, and it may
                        // also have been put into updateLogSet above.
                        if (info.getBoolean("isclose")) {
                            String content = String.format(ResManager.loadKDString("业务对象“%1$s”单据“%2$s”的同步日志已关闭，不能重新执行。",
                                "CalServiceReExcuteOP_8", "fi-cal-opplugin"), bizEntityName, bizbillnumber);
                            this.addErrorMessage(entity, content);
                        }
                    }
                }
                // Hands the log ids to beginOperationTransaction as one comma-joined string; for
                // example, logs 101 and 205 give "101,205".
                getOption().setVariableValue("notexitbizbillId", StringUtils.join(updateLogSet, ","));
            }
        });
        
    }

    /**
     * Order matters here. Satisfied resync logs are closed first and left out of the running mark.
     * Every other log is set running in its own transaction before any service call. The
     * missing-bill logs are closed only after every dispatch, so a log the validator flagged is
     * first set running and later overwritten.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        final DynamicObject[] logs = e.getDataEntities();
        // Index from bill id to action name to the selected log objects; it is used to find this
        // selection's failed resync logs for a bill without rescanning the array.
        Map<Long, Map<String, Set<DynamicObject>>> bizid_actionname_dataEntities = new HashMap<>();
        Set<Long> bizbillIds = new HashSet<>(16);
        for (DynamicObject info : logs) {
            bizbillIds.add(info.getLong("bizbillid"));
            bizid_actionname_dataEntities.computeIfAbsent(info.getLong("bizbillid"), k -> new HashMap<>())
                    .computeIfAbsent(info.getString("actionname"), k -> new HashSet<>())
                    .add(info);
        }
        //重同步失败但单据已审核成功的日志无需再处理
        Set<Long> no_need_reverseId = new HashSet<>(16);//无需反向审核的单据
        Set<Long> no_need_reverse_logId = new HashSet<>(16);//无需反向审核的日志
        // Finds failed resync logs (success 3) for the selected bills across all of
        // cal_businesslog, not only the selection, newest first.
        DynamicObjectCollection resyc_logs = QueryServiceHelper.query("cal_businesslog","bizbillid,bookdate,actionname,calstatus,exetime",
                new QFilter[]{
                        new QFilter("success","=", "3"),
                        new QFilter("actionname","=",ActionEnum.RESYNC.getValue()),
                        new QFilter("bizbillid","in",bizbillIds)
                },
                "exetime desc"
        );
        if(resyc_logs != null && !resyc_logs.isEmpty()) {
            Set<Long> resync_bizids = new HashSet<>();
            for (DynamicObject resycLog : resyc_logs) {
                long bizbillid = resycLog.getLong("bizbillid");
                resync_bizids.add(bizbillid);
            }

            Set<DynamicObject> all_data = new HashSet<>();

            if(!resync_bizids.isEmpty()) {
                List<String> status = new ArrayList<>();
                status.add("1");
                status.add("5");
                // For bills with a failed resync, loads their audit logs whose success is 1 or 5.
                DynamicObjectCollection query = QueryServiceHelper.query("cal_businesslog","bizbillid,bookdate,actionname,calstatus,exetime",
                        new QFilter[]{
                                new QFilter("success","in",status),
                                new QFilter("actionname","=",ActionEnum.AUDIT.getValue()),
                                new QFilter("bizbillid","in",resync_bizids)
                        });
                Map<Long, TreeSet<Date>> bizbillid_date = new HashMap<>();
                if(query != null && !query.isEmpty()) {
                    //按单据收集审核执行时间并排序
                    for (DynamicObject dynamicObject : query) {
                        long bizbillid = dynamicObject.getLong("bizbillid");
                        Date exetime = dynamicObject.getDate("exetime");
                        if(exetime == null) {
                            continue;
                        }
                        // A TreeSet per bill keeps its audit times sorted and free of duplicates,
                        // so ceiling can find the first audit at or after a given moment.
                        bizbillid_date.computeIfAbsent(bizbillid,k -> new TreeSet<>()).add(exetime);
                    }
                    for (DynamicObject resyc_log : resyc_logs) {
                        long bizbillid = resyc_log.getLong("bizbillid");
                        Date resycDate = resyc_log.getDate("exetime");

                        TreeSet<Date> dates = bizbillid_date.get(bizbillid);
                        // A bill needs no reversal when some audit ran at or after a failed
                        // resync. With an audit at 10:05 and a resync failure at 10:00,
                        // ceiling(10:00) returns 10:05 and the bill is kept; with the audit at
                        // 09:55, ceiling returns null and that resync log is skipped. Every failed
                        // resync log of the bill is checked, so one later audit for any of them is
                        // enough.
                        if(dates == null || dates.isEmpty() || dates.ceiling(resycDate) == null) {
                            continue;
                        }
                        no_need_reverseId.add(bizbillid);
                    }
                }
                if(!no_need_reverseId.isEmpty()) {
                    for (Long bizbillId : no_need_reverseId) {
                        // Picks only this selection's resync logs of the bill that are still at
                        // success 3; get is non-null because the resync query was filtered on the
                        // selection's bill ids.
                        List<DynamicObject> collect = bizid_actionname_dataEntities.get(bizbillId).entrySet().stream()
                                .filter(entry1 -> ActionEnum.RESYNC.getValue().equals(entry1.getKey()))
                                .flatMap(entry1 -> entry1.getValue().stream()
                                        .filter(log1 -> "3".equals(log1.get("success"))))
                                .collect(Collectors.toList());
                        // Each such log gets success 5 and the already-audited message in both log
                        // fields, and its id is recorded so that it is left out of the running
                        // mark below.
                        for (DynamicObject dynamicObject : collect) {
                            no_need_reverse_logId.add(dynamicObject.getLong("id"));
                            dynamicObject.set("success","5");
                            String msg = ResManager.loadKDString("单据已审核成功，无需重新同步。", "ReSyncBizBillHelper_1", "fi-cal-opplugin" );
                            dynamicObject.set("log",msg);
                            dynamicObject.set("log_tag",msg);
                        }
                        all_data.addAll(collect);
                    }

                }
            }
            if(!all_data.isEmpty()){
                // Saved in a new transaction, so these closures are committed separately from the
                // outer operation transaction.
                try (TXHandle h = TX.requiresNew()) {
                    SaveServiceHelper.save(all_data.toArray(new DynamicObject[0]));
                }
            }
        }

        Set<Long> purWriteOffBillIds = new HashSet<>(16);
        Set<Long> saleWriteOffBillIds = new HashSet<>(16);
        String purWriteOffEntityObject = null;
        String saleWriteOffEntityObject = null;
        // Audit and un-audit bill ids are grouped per business entity for merged, paged calls
        // after the loop; un-audit also keeps bill id to log id, so bills that can be neither
        // found nor rebuilt can be closed as missing.
        Map<String, List<Long> > auditBillIdMap = new HashMap<>(16);
        Map<String, List<Long> > unAuditBillIdMap = new HashMap<>(16);
        Map<Long, Long> unAuditBillIdLogIdMap = new HashMap<>(16);

        //key 单据核销记录id
        Map<Long, Long> purWfIdLogIdMap = new HashMap<>(16);
        Map<Long, Long> salWfIdLogIdMap = new HashMap<>(16);
        // 将待执行的日志置为执行中
        Set<Long> logIdSet = new HashSet<>(logs.length);
        // Every selected log except the resync logs closed above is set running by setLogStatus,
        // which saves in its own transaction.
        for (DynamicObject log : logs) {
            if(!no_need_reverse_logId.contains(log.getLong("id"))) {
                logIdSet.add(log.getLong("id"));
            }

        }
        setLogStatus(logIdSet, true);

        Set<Long> notBillLogId = new HashSet<>(16);
        for (DynamicObject log : logs) {
            long bizBillId = log.getLong("bizbillid");
            String actionname = log.getString("actionname");
            String servicetype = log.getString("servicetype");


            String parammap = log.getString("parammap_tag");
            // 本次数据的执行服务类
            String serviceType = "CalBizService";

            // Service type A routes the call to CalCheckService; every other value, null included,
            // uses CalBizService.
            if("A".equals(servicetype)){
                serviceType = "CalCheckService";
            }

            // Write-off ids go into one set per direction, and only the first log's entity number
            // is kept for each direction, so all purchase write-offs are re-run under a single
            // entity, and likewise all sales write-offs.
            if (ActionEnum.PUR_WRITEOFF.getValue().equals(actionname)) {
                purWriteOffBillIds.add(bizBillId);
                // The log's bill id is the write-off record id key; a second log with the same id
                // replaces the first log id.
                purWfIdLogIdMap.put(bizBillId, (Long)log.getPkValue());
                if (kd.bos.util.StringUtils.isEmpty(purWriteOffEntityObject)) {
                    purWriteOffEntityObject = log.getDynamicObject("bizentityobject").getString("number");
                }
            } else if(ActionEnum.SALE_WRITEOFF.getValue().equals(actionname)) {
                saleWriteOffBillIds.add(bizBillId);
                salWfIdLogIdMap.put(bizBillId, (Long)log.getPkValue());
                if (kd.bos.util.StringUtils.isEmpty(saleWriteOffEntityObject)) {
                    saleWriteOffEntityObject = log.getDynamicObject("bizentityobject").getString("number");
                }
            } else if(ActionEnum.AUDIT.getValue().equals(actionname)) {
                String bizEntityNumber = log.getDynamicObject("bizentityobject").getString("number");
                List<Long> list = auditBillIdMap.get(bizEntityNumber);
                if (list == null) {
                    list = new ArrayList<>();
                    auditBillIdMap.put(bizEntityNumber, list);
                }
                list.add(bizBillId);
            } else if (ActionEnum.UN_AUDIT.getValue().equals(actionname)) {

                //对单据反审核进行合并处理
                String bizEntityNumber = log.getDynamicObject("bizentityobject").getString("number");
                List<Long> list = unAuditBillIdMap.get(bizEntityNumber);
                if (list == null) {
                    list = new ArrayList<>();
                    unAuditBillIdMap.put(bizEntityNumber, list);
                }
                list.add(bizBillId);
                unAuditBillIdLogIdMap.put(bizBillId, log.getLong("id"));
            } else if(no_need_reverseId.contains(bizBillId)) {
                continue;
            } else {
                // parammap_tag holds the call parameters as JSON; the parsed map is passed
                // unchanged to the service.
                Map<String, HashMap> map = (Map<String, HashMap>)SerializationUtils.fromJsonString(parammap, Map.class);
                if (bizBillId != 0) {
                    final String bizEntityNumber = log.getDynamicObject("bizentityobject").getString("number");
                    // An empty result means the bill no longer exists.
                    DynamicObject[] bizBill = BusinessDataServiceHelper.load(new Object[] {bizBillId}, EntityMetadataCache.getDataEntityType(bizEntityNumber));
                    DynamicObject bizBillInfo = null;
                    if(bizBill.length < 1) {
                        // Only un-submit may go ahead without the bill, using a minimal bill built
                        // from its cost record; any other action, or an un-submit with no cost
                        // record, is recorded as missing and not dispatched.
                        if(ActionEnum.UN_SUBMIT.getValue().equals(actionname)) {
                            //反提交时单据可能已不存在，由成本记录构造单据的必要信息
                            bizBillInfo = buildDynamicObjectParam(bizEntityNumber, bizBillId);
                        }
                        if (bizBillInfo == null) {
                            notBillLogId.add((Long) log.getPkValue());
                            continue;
                        }
                    } else {
                        bizBillInfo = bizBill[0];
                    }
                    // Each remaining log is dispatched on its own, with a one-element bill array.
                    DispatchServiceHelper.invokeBizService("fi", "cal", serviceType, "doService", new Object[] {actionname, map,
                                                                                                        new DynamicObject[] {bizBillInfo}});
                } else {
                    // A log without a bill id is dispatched with no bill array.
                    DispatchServiceHelper.invokeBizService("fi", "cal", serviceType, "doService", new Object[] {actionname, map, null});
                }
            }
        }

        // Un-audit bills are handled per entity: existing bills are loaded whole, missing ones are
        // rebuilt from cost records, and the combined list is sent in pages of 1000.
        if (!unAuditBillIdMap.isEmpty()) {
            //反审核
            for (Entry<String, List<Long> > entry : unAuditBillIdMap.entrySet()) {
                String bizEntityNumber = entry.getKey();
                List<Long> allIdSet = entry.getValue();

                List<DynamicObject> bizbillList = new ArrayList<>(16);

                //将单据公共字段组装对象反审核
                DynamicObject[] bizBills = BusinessDataServiceHelper.load(allIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType(bizEntityNumber));
                //已存在的单据id
                List<Long> existBizBillIdSetIdSet = new ArrayList<>(16);
                for (DynamicObject info : bizBills) {
                    bizbillList.add(info);
                    existBizBillIdSetIdSet.add(info.getLong("id"));
                }
                // allIdSet is the list stored in unAuditBillIdMap, so after removeAll it holds
                // only this entity's missing bill ids.
                allIdSet.removeAll(existBizBillIdSetIdSet);

                //单据存在的日志不再标记为单据不存在
                for (Long existBizBillId : existBizBillIdSetIdSet) {
                    // The log id map then keeps only logs whose bill is missing; bills rebuilt
                    // below are removed too, and the logs still left at the end are closed as
                    // deleted.
                    unAuditBillIdLogIdMap.remove(existBizBillId);
                }

                if(!allIdSet.isEmpty()) {
                    QFilter costRecordFilter = new QFilter("bizbillid", "in", allIdSet);
                    costRecordFilter.and("bizentityobject.number", "=", bizEntityNumber);
                    // Grouping by every selected column yields one row per distinct combination of
                    // bill, number, auditor and organization, so a bill whose cost records agree
                    // on these fields is rebuilt once.
                    try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-queryCostRecord4ConstructBizBill",
                            "cal_costrecord_subentity",
                            "bizbillid,billnumber,auditor,auditor.name,auditor.number,storageorgunit,storageorgunit.name,storageorgunit.number",
                            costRecordFilter.toArray(), null).groupBy(new String[] {"bizbillid", "billnumber", "auditor",
                                                                                    "auditor.name", "auditor.number", "storageorgunit", "storageorgunit.name",
                                                                                    "storageorgunit.number"}).finish()) {
                        for (Row row : costRecordDataSet) {
                            // Same minimal shape as buildDynamicObjectParam: id, bill number, and
                            // auditor and org objects holding id, name and number.
                            DynamicObject bizbill = BusinessDataServiceHelper.newDynamicObject(bizEntityNumber);
                            bizbill.set("id", row.getLong("bizbillid"));
                            bizbill.set("billno",row.get("billnumber"));

                            DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("bos_user");
                            auditor.set("id", row.get("auditor"));
                            auditor.set("name", row.get("auditor.name"));
                            auditor.set("number", row.get("auditor.number"));
                            bizbill.set("auditor", auditor);

                            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                            org.set("id", row.get("storageorgunit"));
                            org.set("name", row.get("storageorgunit.name"));
                            org.set("number", row.get("storageorgunit.number"));
                            bizbill.set("org",org);
                            bizbillList.add(bizbill);
                            //已由成本记录构造单据的日志，不再标记为单据不存在
                            unAuditBillIdLogIdMap.remove(row.getLong("bizbillid"));
                        }
                    }
                }

                if(bizbillList.isEmpty()) {
                    continue;
                }
                DynamicObject[] infos = bizbillList.toArray(new DynamicObject[bizbillList.size()]);
                int pageInt = 1000;
                // page counts full pages, and the loop runs once more for the remainder. 2500
                // bills give page 2 and calls with 1000, 1000 and 500. 2000 bills also give page
                // 2, and the third, empty slice is skipped by the isEmpty check.
                int page = infos.length / pageInt ;
                for (int i = 0; i <= page; i++) {
                    List<DynamicObject> list = new ArrayList<>();
                    int start = i * pageInt;
                    int end = start + pageInt;
                    for (int j = start; j < end && j < infos.length; j++) {
                        list.add(infos[j]);
                    }
                    if(!list.isEmpty()) {
                        // Un-audit sends the bill objects themselves, while the audit path sends
                        // only ids and the entity number.
                        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                                new Object[] {ActionEnum.UN_AUDIT.getValue(), null, list.toArray(new DynamicObject[0])});
                    }
                }
            }
        }
        // 重新审核
        if (!auditBillIdMap.isEmpty()) {
            int pageInt = 1000;
            String auditOp = ActionEnum.AUDIT.getValue();
            // Audit bills go through batchInvokeCalService in chunks of 1000 ids per entity.
            batchInvokeCalService(auditBillIdMap, pageInt, auditOp);
        }
        //重新成本核销
        if (purWriteOffEntityObject != null && purWriteOffBillIds.size() > 0) {
            // Both write-off directions run after audit and un-audit, and each needs an entity
            // number and at least one id.
            new CalProcessReExcuteHandle().writeOffBillReExcuter(purWriteOffEntityObject, purWriteOffBillIds, ActionEnum.PUR_WRITEOFF.getValue());
        }
        if (saleWriteOffEntityObject != null && saleWriteOffBillIds.size() > 0) {
            new CalProcessReExcuteHandle().writeOffBillReExcuter(saleWriteOffEntityObject, saleWriteOffBillIds, ActionEnum.SALE_WRITEOFF.getValue());
        }

        // Un-audit logs still in the map have neither a bill nor a cost record to rebuild one
        // from.
        notBillLogId.addAll(unAuditBillIdLogIdMap.values());

        // 补充单据不存在并且无法构造核算对象的日志
        String[] notExitBizBillIds = getOption().getVariableValue("notexitbizbillId", "").split(",");
        for(String item : notExitBizBillIds) {
            if(kd.bos.util.StringUtils.isEmpty(item)) {
                continue;
            }
            notBillLogId.add(Long.valueOf(item));
        }
        //重新单据核销没有核算对象的日志不进行执行
        Set<Long> purOnMainBillWfLogId = getNoMainBillWfLogId(purWfIdLogIdMap, ActionEnum.PUR_WRITEOFF.getValue());
        Set<Long> salNoMainBillWfLogId = getNoMainBillWfLogId(salWfIdLogIdMap, ActionEnum.SALE_WRITEOFF.getValue());
        notBillLogId.addAll(purOnMainBillWfLogId);
        notBillLogId.addAll(salNoMainBillWfLogId);
        // 将单据不存在的日志置为无需处理
        setLogStatus(notBillLogId, false);
        //处理完成后，对审核单据再处理一次
        new CalProcessReExcuteHandle().handle(auditBillIdMap);
    }

    /**
     * 单据核销主单不存则不重新执行
     */
    private Set<Long> getNoMainBillWfLogId(Map<Long, Long> wFIdLogIdMap, String actionName) {
        // Works in two lookups: write-off record id to main bill id, and then which of those main
        // bills still exist; the logs of records whose main bill is gone are returned.
        Set<Long> noMainBillLogIds = new HashSet<>(16);
        if (wFIdLogIdMap.isEmpty()) {
            return noMainBillLogIds;
        }
        // Purchase uses ap_verifyrecord with im_purinbill; only the sales write-off action
        // switches to ar_verifyrecord and im_saloutbill, so any other action name takes the
        // purchase pair.
        String wfRecordEntity = "ap_verifyrecord";
        String mainBillEntity = "im_purinbill";
        if (ActionEnum.SALE_WRITEOFF.getValue().equals(actionName)) {
            wfRecordEntity = "ar_verifyrecord";
            mainBillEntity = "im_saloutbill";
        }
        //查询wfid和单据id关系
        Map<Long, Long> wFRecordIdMainBillIdMap = new HashMap<>(16);
        // A record id with no row in the verify-record entity never enters this map, so its log is
        // not returned.
        try (DataSet wfDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),wfRecordEntity, "billid,id", new QFilter[]{new QFilter("id", "in", wFIdLogIdMap.keySet())},null)) {
            for (Row row : wfDs) {
                wFRecordIdMainBillIdMap.put(row.getLong("id"), row.getLong("billid"));
            }
        }

        // 查询仍存在的主单
        Set<Long> mainBillIds = new HashSet<>(16);
        try (DataSet mainBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),mainBillEntity, "id", new QFilter[]{new QFilter("id", "in", wFRecordIdMainBillIdMap.values())},null)) {
            for (Row row : mainBillDs) {
                mainBillIds.add(row.getLong("id"));
            }
        }

        //移除主单存在的核销记录，剩下的核销记录主单不存在
        Iterator<Entry<Long, Long>> wFRecordIdMainBillIdIt = wFRecordIdMainBillIdMap.entrySet().iterator();
        // Example: records 11 to bill 500 and 12 to bill 600, with only bill 500 existing, leave
        // record 12, so the log mapped to record 12 is returned.
        while (wFRecordIdMainBillIdIt.hasNext()) {
            Entry<Long, Long> wfRecordIdMainId = wFRecordIdMainBillIdIt.next();
            if (mainBillIds.contains(wfRecordIdMainId.getValue())) {
                wFRecordIdMainBillIdIt.remove();
            }
        }
        
        for (Long wFRecordId : wFRecordIdMainBillIdMap.keySet()) {
            noMainBillLogIds.add(wFIdLogIdMap.get(wFRecordId));
        }
        return noMainBillLogIds;
    }

    /**
     * Builds a bill of the given entity holding only id, bill number, auditor and org, taken from
     * a cost record of that bill; it returns null when no cost record matches, and the caller then
     * treats the bill as missing.
     */
    private DynamicObject buildDynamicObjectParam(String entityName, Long id) {
        QFilter costRecordFilter = new QFilter("bizbillid", "=", id);
        costRecordFilter.and("bizentityobject.number", "=", entityName);
        DynamicObject costRecord = QueryServiceHelper.queryOne("cal_costrecord_subentity","bizbillid,billnumber,auditor,auditor.name,auditor.number,storageorgunit,storageorgunit.name,storageorgunit.number", costRecordFilter.toArray());
        if(costRecord == null) {
            return null;
        }
        DynamicObject bizbill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bizbill.set("id", costRecord.getLong("bizbillid"));
        bizbill.set("billno",costRecord.get("billnumber"));

        DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("bos_user");
        auditor.set("id", costRecord.get("auditor"));
        auditor.set("name", costRecord.get("auditor.name"));
        auditor.set("number", costRecord.get("auditor.number"));
        bizbill.set("auditor", auditor);

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", costRecord.get("storageorgunit"));
        org.set("name", costRecord.get("storageorgunit.name"));
        org.set("number", costRecord.get("storageorgunit.number"));
        bizbill.set("org",org);
        return bizbill;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // success, log and log_tag are also written back on these objects when satisfied resync
        // logs are closed.
        e.getFieldKeys().add("bizentityobject");
        e.getFieldKeys().add("bizbillid");
        e.getFieldKeys().add("bizbillnumber");
        e.getFieldKeys().add("actionname");
        e.getFieldKeys().add("servicetype");
        e.getFieldKeys().add("parammap");
        e.getFieldKeys().add("parammap_tag");
        e.getFieldKeys().add("isclose");
        e.getFieldKeys().add("success");
        e.getFieldKeys().add("log");
        e.getFieldKeys().add("log_tag");
    }
    
    /**
     * With running true, success is set to 2. With running false, the log is closed as missing
     * with success 5, isclose 0 and a message chosen by action. Either way logUpgrade runs
     * afterwards and may override these values; the logs are reloaded by id from the operation's
     * own entity and saved in a new transaction.
     */
    private void setLogStatus(Set<Long> idSet, boolean running) {
        if(idSet.isEmpty()) {
            return;
        }
        // True when the operation runs on an entity other than cal_businesslog, in which case
        // logUpgrade closes most logs with a notice.
        boolean notBussinessLog = !"cal_businesslog".equals(this.billEntityType.getName());
        DynamicObject[] logDycs = BusinessDataServiceHelper.load(this.billEntityType.getName(),
                "actionname,log,log_tag,success,isclose,bizentityobject,bizbillid",
                new QFilter[]{new QFilter("id", "in", idSet)});
        for (DynamicObject logDyc : logDycs) {
            if(running) {
                logDyc.set("success", "2");
            } else {
                String actionName = logDyc.getString("actionname");
                // Purchase and sales write-off and un-write-off, plus material write-off, get the
                // write-off-record message; every other action gets the bill-deleted message.
                boolean purWf = actionName.equals(ActionEnum.PUR_WRITEOFF.getValue()) || actionName.equals(ActionEnum.PUR_UN_WRITEOFF.getValue());
                boolean salWf = actionName.equals(ActionEnum.SALE_WRITEOFF.getValue()) || actionName.equals(ActionEnum.SALE_UN_WRITEOFF.getValue());
                boolean matWf = actionName.equals(ActionEnum.MATERIALWRITEOFF.getValue());
                boolean isWF = purWf || salWf || matWf;
                String notExistLog = ResManager.loadKDString("业务单据已删除。", "CalServiceReExcuteOP_5", "fi-cal-opplugin");
                if (isWF) {
                    notExistLog = ResManager.loadKDString("核销记录不存在。",
                            "SalOutWriteOffServiceProcess_0", "fi-cal-business");
                }
                logDyc.set("log", notExistLog);
                logDyc.set("log_tag", notExistLog);
                logDyc.set("success", "5");
                logDyc.set("isclose", "0");
            }
            String actionName = logDyc.getString("actionname");
            logUpgrade(notBussinessLog, logDyc, actionName);
        }

        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(logDycs);
        }
    }

    /**
     * Closes the log with success 1, isclose 1 and a notice in both log fields in two cases:
     * submit and un-submit logs on any entity, and any other action on an entity other than
     * cal_businesslog. Otherwise the log keeps the values the caller set.
     */
    private void logUpgrade(boolean notBussinessLog, DynamicObject logDyc, String actionName) {
        boolean submitOrUnSubmit = ActionEnum.SUBMIT.getValue().equals(actionName) || ActionEnum.UN_SUBMIT.getValue().equals(actionName);
        String tips = "";
        if(notBussinessLog && !submitOrUnSubmit) {
            tips = ResManager.loadKDString("该日志已升级至核算业务处理日志界面，请知悉。",
                    "CalServiceReExcuteOP_6", "fi-cal-opplugin");
        }
        if(submitOrUnSubmit) {
            tips = ResManager.loadKDString("核算单同步日志已废弃，请查看核算业务处理日志。",
                    "CalServiceReExcuteOP_7", "fi-cal-opplugin");
        }
        if(kd.bos.util.StringUtils.isNotEmpty(tips)) {
            logDyc.set("log",tips);
            logDyc.set("log_tag",tips);
            logDyc.set("success", "1");
            logDyc.set("isclose", "1");
        }
    }

    /**
     * Splits each entity's id list with Lists.partition into views of at most pageInt ids; for
     * example, 2500 ids with 1000 give 1000, 1000 and 500. Each chunk is sent as a new HashSet
     * together with the operation name and entity number, and the set drops any id repeated within
     * a chunk.
     */
    private void batchInvokeCalService(Map<String, List<Long> > submitEntityBillIdMap, int pageInt, String opName) {
        // 按实体分页调用核算服务
        for (Entry<String, List<Long> > entry : submitEntityBillIdMap.entrySet()) {
            String bizEntityNumber = entry.getKey();
            List<Long> bizBillIds = entry.getValue();
            Lists.partition(bizBillIds, pageInt).forEach(tmpList -> {
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[] {opName,
                                                                                                               null,
                                                                                                               new HashSet<Long>(
                                                                                                                               tmpList),
                                                                                                               bizEntityNumber});
            });
        }
    }
}
