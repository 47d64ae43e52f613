/*
 * Operation plugin that runs the submit validation on the reference cost bill. Before the
 * operation it has the platform load every header, entry and sub-entry field that
 * ReferenceCostSubmitValidator reads, and then it registers that validator.
 */
package kd.fi.cal.opplugin.referencecost;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 参考成本单启用操作插件
 */
public class ReferenceCostEnableOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ReferenceCostEnableOpPlugin.class);

    /**
     * This field list is the same as the one in ReferenceCostOpPlugin. A field the validator reads
     * but that is left out here may not be loaded for this operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预处理属性时加载必要的字段
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_CODE);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_NAME);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_CAL_ORG);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_COST_ACCOUNT);
        e.getFieldKeys().add(ReferenceCostConstants.FIELD_DATA_STATUS);
        // Entry and sub-entry fields are named by path: the entity key, a ".", then the field key.
        e.getFieldKeys().add(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_MATERIAL);
        e.getFieldKeys().add(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_UNIT_PRICE);
        e.getFieldKeys().add(ReferenceCostConstants.ENTRY_ENTITY + "." + ReferenceCostConstants.ENTRY_EFFECT_DATE);
        e.getFieldKeys().add(ReferenceCostConstants.SUB_ENTRY_ENTITY + "." + ReferenceCostConstants.SUB_ENTRY_COST_SUB_ELEMENT);
        e.getFieldKeys().add(ReferenceCostConstants.SUB_ENTRY_ENTITY + "." + ReferenceCostConstants.SUB_ENTRY_UNIT_PRICE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added without checking the operation type, so every operation this
        // plugin is attached to runs the full submit checks.
        super.onAddValidators(e);
        // 添加提交校验器
        e.addValidator(new ReferenceCostSubmitValidator());
    }
}
