/*
 * Turns cost update application bills into actual-cost adjustment bills during audit. exeAudit
 * builds one cal_costadjustbill for each application that has entries, using createAdjustBill. It
 * then runs save, submit and audit as three platform operations in that order. checkResult checks
 * each step and throws the joined error messages on the first failure. createAdjustBill copies
 * header values and every entry field that exists under the same name on both entry types, and
 * links each new entry back to its source application entry.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

/**
 * 调成本申请单审核：按申请单生成成本调整单
 */
public class CostUpdateApplyBillAuditHelper {

    private static final String APPLY_ENTITY = "cal_costupdateapplybill";

    private static final String ADJUST_ENTITY = "cal_costadjustbill";

    private static final String ENTRY = "entryentity";

    private static final String SUB_ENTRY = "subentryentity";

    /**
     * 每张申请单生成一张实际成本调整单（分录调整金额为申请单的成本差异），保存、提交并审核
     */
    public void exeAudit(DynamicObject[] applyBills) {
        List<DynamicObject> adjustBills = new ArrayList<>(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            // Applications without entries produce no adjustment bill and no error.
            if (!applyBill.getDynamicObjectCollection(ENTRY).isEmpty()) {
                adjustBills.add(createAdjustBill(applyBill));
            }
        }
        if (adjustBills.isEmpty()) {
            return;
        }
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", ADJUST_ENTITY,
                adjustBills.toArray(new DynamicObject[0]), OperateOption.create());
        checkResult(saveResult);
        // A failed save has already thrown, so the submit and audit steps receive only the saved
        // ids.
        Object[] adjustBillIds = saveResult.getSuccessPkIds().toArray();
        // If submit fails, audit is not attempted and the saved adjustment bills remain.
        checkResult(OperationServiceHelper.executeOperate("submit", ADJUST_ENTITY, adjustBillIds, OperateOption.create()));
        checkResult(OperationServiceHelper.executeOperate("audit", ADJUST_ENTITY, adjustBillIds, OperateOption.create()));
    }

    private DynamicObject createAdjustBill(DynamicObject applyBill) {
        MainEntityType adjustType = MetadataServiceHelper.getDataEntityType(ADJUST_ENTITY);
        // Metadata is read again for every application bill.
        Map<String, IDataEntityProperty> applyFields = MetadataServiceHelper.getDataEntityType(APPLY_ENTITY).getAllFields();
        DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject(ADJUST_ENTITY);
        // The booking date falls back to the business date when empty.
        Date bookDate = applyBill.getDate("bookdate") == null ? applyBill.getDate("bizdate") : applyBill.getDate("bookdate");
        // The adjustment bill reuses the application's bill number.
        adjustBill.set("billno", applyBill.getString("billno"));
        adjustBill.set("calorg", applyBill.get("calorg"));
        adjustBill.set("costaccount", applyBill.get("costaccount"));
        adjustBill.set("currency", applyBill.get("currency"));
        adjustBill.set("bizdate", applyBill.getDate("bizdate"));
        adjustBill.set("bookdate", bookDate);
        adjustBill.set("srcsys", applyBill.getString("srcsys"));
        // Every bill is marked as manually created, with an actual-cost difference type and cost
        // update switched on.
        adjustBill.set("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        adjustBill.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        adjustBill.set("isupdatecost", Boolean.TRUE);
        DynamicObjectCollection adjustEntries = adjustBill.getDynamicObjectCollection(ENTRY);
        for (DynamicObject applyEntry : applyBill.getDynamicObjectCollection(ENTRY)) {
            DynamicObject adjustEntry = adjustEntries.addNew();
            // 申请单与调整单分录上同名的维度字段直接带过去
            for (Map.Entry<String, IDataEntityProperty> field : applyFields.entrySet()) {
                IDataEntityProperty adjustProp = adjustType.findProperty(field.getKey());
                // Both sides must be fields of the entryentity entry, so header fields and
                // subentry fields with matching names are not copied.
                if (isEntryField(field.getValue()) && adjustProp != null && isEntryField(adjustProp)) {
                    adjustEntry.set(field.getKey(), applyEntry.get(field.getKey()));
                }
            }
            BigDecimal costDiff = applyEntry.getBigDecimal("costdiff");
            // The cost difference becomes the adjustment amount. The three fields after it let the
            // adjustment entry point back to its application entry.
            adjustEntry.set("adjustamt", costDiff);
            adjustEntry.set("invbizentityobject", APPLY_ENTITY);
            adjustEntry.set("invbillid", applyBill.getPkValue());
            adjustEntry.set("invbillentryid", applyEntry.getPkValue());
            // A detail row is added only when the application entry names a cost subelement. It
            // carries the same amount as the entry, so the entry and its details agree.
            if (applyEntry.getDynamicObject("costsubelement") != null) {
                DynamicObject adjustSubEntry = adjustEntry.getDynamicObjectCollection(SUB_ENTRY).addNew();
                adjustSubEntry.set("costelement", applyEntry.get("costelement"));
                adjustSubEntry.set("costsubelement", applyEntry.get("costsubelement"));
                adjustSubEntry.set("sub_material", applyEntry.get("material"));
                adjustSubEntry.set("sub_currency", applyBill.get("currency"));
                adjustSubEntry.set("sub_adjustamt", costDiff);
            }
        }
        return adjustBill;
    }

    /**
     * 分录字段（不含子分录）
     */
    private static boolean isEntryField(IDataEntityProperty prop) {
        // Only fields whose parent is the entry named entryentity qualify; header fields and
        // subentry fields have other parents.
        return prop.getParent() instanceof EntryType && ENTRY.equals(prop.getParent().getName());
    }

    private static void checkResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        // Each message ends with CRLF, giving one line per error in the exception text.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            msg.append(info.getMessage()).append("\r\n");
        }
        throw new KDBizException(msg.toString());
    }
}
