/*
 * Requires a configured code on every entry row whose material is a configured item, which is
 * shown by configproperties equal to "2". The check finds the configuredcode property in the
 * entity's metadata and uses its parent entry type to pick which collection to scan. It stops
 * early when there are no records, when a save is not an import, or when the noCheckConfiguredCode
 * option variable is present. Price-setting bills are checked only when their provision way is by
 * material and their dimensions include the configured code.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.enums.ProvisionWayEnum;

public class MTOValidator extends AbstractValidator {

    //定制编码
    private String configuredCodeField = "configuredcode";

    //核算维度物料
    private String matField = "material";

    // 不校验核算维度-定制编码
    private String noCheckConfiguredCode = "noCheckConfiguredCode";

    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }

        // A save is checked only when the importtype variable is present. Other operation types
        // reach the loop whatever their variables.
        if("save".equalsIgnoreCase(this.getOperateType()) && !this.getOption().getVariables().containsKey("importtype")){
            return;
        }

        if (this.getOption().getVariables().containsKey(noCheckConfiguredCode)){
            return;
        }

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billDyc = entity.getDataEntity();
            //获取单据实体属性信息
            IDataEntityType billDataEntityType  = EntityMetadataCache.getDataEntityType(this.getEntityKey());
            // The entity key is the same for every record, so this lookup gives the same property
            // each time.
            IDataEntityProperty configuredCodeProp = billDataEntityType.findProperty(configuredCodeField);
            // This is a break and not a continue: when the bill has no configuredcode field, the
            // loop stops for all remaining records, none of which could have the field either.
            if (configuredCodeProp == null) {
                break;
            }
            if("cal_fallprice_setting".equals(this.getEntityKey())) {
                String setDimension = billDyc.getString("setdimension");
                // Both a null setdimension and one without configuredcode count as "not configured
                // by code".
                boolean notContainConfigureCode = setDimension ==null || !setDimension.contains("configuredcode");
                //供货方式不是按物料，或设置维度不包含定制编码时，跳过校验
                if (!ProvisionWayEnum.MATERIAL.getValue().equals(billDyc.getString("provisionway")) || notContainConfigureCode) {
                    continue;
                }
            }
            // The parent of the property is the entry type that holds the field, and its name is
            // the key of the collection to scan.
            IDataEntityType entityType = configuredCodeProp.getParent();
            String entryDisplayName = entityType.getDisplayName().getLocaleValue();
            //获取单据分录的明细信息数据
            for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection(entityType.getName())) {
                //根据物料配置属性-是否配置，校验对应的表单字段对应的值是否为空
                boolean isConfigProp = "2".equals(entryDyc.getString(matField + ".configproperties"));
                //核算维度物料为配置件，且定制编码字段为空时
                if (isConfigProp && entryDyc.getLong(configuredCodeProp + ".id") == 0) {
                    Integer seq = entryDyc.getInt("seq");
                    //请填写“%3$s”第%1$s行：“%2$s”
                    String msg = ResManager.loadKDString("请填写“%3$s”第%1$s行：“%2$s”。",
                            "MTOValidator_0", "fi-cal-opplugin", new Object[0]);
                    // The format arguments follow the positional markers: %1$s is the row seq,
                    // %2$s is the field's display name and %3$s is the entry's display name. For
                    // example, seq 3 gives "row 3 of <entry>: <field>".
                    this.addErrorMessage(entity, String.format(msg, seq,configuredCodeProp.getDisplayName().getLocaleValue(),entryDisplayName));
                }
            }
        }
    }
}
