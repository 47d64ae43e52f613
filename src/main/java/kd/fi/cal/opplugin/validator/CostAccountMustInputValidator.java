/*
 * Requires each of five reference fields on a cost account to be filled. It reports one message
 * per empty field, using the field's display name from the cal_bd_costaccount metadata.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p> 成本账簿必录校验器 </p>
 * <p> 保存时核算组织、核算体系、核算政策、账簿类别、划分依据必须录入 </p>
 */
public class CostAccountMustInputValidator extends AbstractValidator {

    /**
     * Each name is also looked up with getProperty on the cal_bd_costaccount type to build the
     * message, so each name has to exist there.
     */
    private static final String[] MUSTINPUT_FIELDS = {"calorg", "calsystem", "calpolicy", "booktype", "dividebasis"};

    @Override
    public void validate() {
        // The metadata is fetched once for the whole batch and is used only for display names.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_bd_costaccount");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject costAccount = dataEntity.getDataEntity();
            for (String field : MUSTINPUT_FIELDS) {
                // All five fields are checked without stopping, so an account missing three of
                // them gets three messages.
                if (costAccount.getDynamicObject(field) == null) {
                    String msg = ResManager.loadKDString("请录入“%s”。", "CostAccountMustInputValidator_0",
                            "fi-cal-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, String.format(msg, entityType.getProperty(field).getDisplayName()));
                }
            }
        }
    }
}
