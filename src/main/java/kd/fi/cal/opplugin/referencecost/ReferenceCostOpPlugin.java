/*
 * Operation plugin for the reference cost bill. It asks for the fields the validator needs and
 * adds ReferenceCostSubmitValidator only when the operation type is save or submit. Inside the
 * operation transaction it then cuts each entry's effect date back to the start of its day. The
 * validator normalizes its own copy of each date in the same way, so its duplicate check compares
 * day-start times on both sides.
 */
package kd.fi.cal.opplugin.referencecost;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.util.DateUtils;

/**
 * 参考成本单操作插件
 */
public class ReferenceCostOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ReferenceCostOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预处理属性时加载必要的字段
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_CODE);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_NAME);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_CAL_ORG);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_COST_ACCOUNT);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_DATA_STATUS);
        e.getFieldKeys().add(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_MATERIAL);
        e.getFieldKeys().add(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_UNIT_PRICE);
        e.getFieldKeys().add(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_EFFECT_DATE);
        e.getFieldKeys().add(ReferenceCostConstants.SUB_ENTRY_ENTITY + "." + ReferenceCostConstants.SUB_ENTRY_COST_SUB_ELEMENT);
        e.getFieldKeys().add(ReferenceCostConstants.SUB_ENTRY_ENTITY + "." + ReferenceCostConstants.SUB_ENTRY_UNIT_PRICE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 根据操作类型添加校验器
        String operationKey = (String) this.operateMeta.get("type");
        // The operation type is read from the operation metadata and compared without regard to
        // case. A save is held to the full submit rules, so a bill that would fail submit cannot
        // be saved either. Any other type gets no validator.
        if (ReferenceCostConstants.OP_SAVE.equalsIgnoreCase(operationKey)) {
            // 保存操作：添加提交校验器进行完整校验
            e.addValidator(new ReferenceCostSubmitValidator());
        } else if (ReferenceCostConstants.OP_SUBMIT.equalsIgnoreCase(operationKey)) {
            // Submit uses the same validator as save.
            e.addValidator(new ReferenceCostSubmitValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Nothing to normalize when the operation carries no bills.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 将生效日期归一化到当天 00:00:00
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ReferenceCostConstants.ENTRY_ENTITY);
            // A bill with no entry collection is skipped instead of failing the operation.
            if (entryRows == null) {
                continue;
            }
            for (DynamicObject row : entryRows) {
                Date effectDate = row.getDate(ReferenceCostConstants.ENTRY_EFFECT_DATE);
                // Rows with no effect date stay empty. Other dates lose their time of day, so
                // 15:30 becomes 00:00:00 of the same day and the stored value matches the key the
                // validator builds.
                if (effectDate != null) {
                    row.set(ReferenceCostConstants.ENTRY_EFFECT_DATE, DateUtils.getDayStartTime(effectDate));
                }
            }
        }
    }
}
