/*
 * Rebuilds the group ledger's cost records for one context. Group-ledger records matching the bill
 * filter are deleted first. Then each matching record of the legal-entity ledgers is copied field
 * by field into a new group-ledger record whose entry lines carry only the material.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CostRecordHelper;

/**
 * 关联方成本生成：按法人账簿在日期范围内的单据核算成本记录（表头及分录物料），重新生成集团账簿的核算成本记录。
 */
public class GroupAcctGenDispatcher {

    private static final String SELECT = "costaccount,bizentityobject,bizbillid,billnumber,bookdate,auditor,storageorgunit";

    public void dispatch(GroupAcctGenContext ctx) {
        // billFilter is built twice because QFilter.and changes the filter in place; sharing one
        // filter would put both costaccount conditions on it.
        QFilter groupFilter = billFilter(ctx);
        groupFilter.and("costaccount", "=", ctx.getGroupAcctId());
        CostRecordHelper.delete(groupFilter);

        QFilter mainFilter = billFilter(ctx);
        mainFilter.and("costaccount", "in", ctx.getMainAcctIds());
        DynamicObject[] mainRecords = BusinessDataServiceHelper.load("cal_costrecord", SELECT, mainFilter.toArray());
        // One group record per main record, so a bill recorded in two legal-entity ledgers yields
        // two group records.
        List<DynamicObject> groupRecords = new ArrayList<>(mainRecords.length);
        for (DynamicObject mainRecord : mainRecords) {
            DynamicObject groupRecord = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
            for (String field : SELECT.split(",")) {
                groupRecord.set(field, mainRecord.get(field));
            }
            // Overwrites the costaccount copied from SELECT with the group ledger.
            groupRecord.set("costaccount", ctx.getGroupAcctId());
            for (DynamicObject row : mainRecord.getDynamicObjectCollection("entry")) {
                groupRecord.getDynamicObjectCollection("entry").addNew().set("material", row.get("material"));
            }
            groupRecords.add(groupRecord);
        }
        SaveServiceHelper.save(groupRecords.toArray(new DynamicObject[0]));
    }

    private QFilter billFilter(GroupAcctGenContext ctx) {
        QFilter filter = new QFilter("bizentityobject.number", "in", ctx.getBillEntities());
        filter.and("billnumber", "in", ctx.getBillNos());
        // Both date bounds are inclusive.
        filter.and("bookdate", ">=", ctx.getStarDate());
        filter.and("bookdate", "<=", ctx.getEndDate());
        return filter;
    }
}
