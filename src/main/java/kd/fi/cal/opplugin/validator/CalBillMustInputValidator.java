/*
 * Checks each entry of each bill for required values: the cost account's dividing dimensions, a
 * location when the warehouse uses locations, an auxiliary property when the material uses one,
 * and a configured code when the material's configproperties is "2". The dimension sets for all
 * cost accounts in the batch are fetched in one call before any bill is checked. Every missing
 * value adds its own error naming the row, so one entry can yield several messages.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.MustInputDimHelper;

/**
 * 核算单据必录校验：按成本账簿的核算维度、仓库的仓位管理、物料的辅助属性和配置属性，检查分录必录维度
 */
public class CalBillMustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long costAccountId = dataEntity.getDataEntity().getLong("costaccount_id");
            // Account id 0 is not sent to the dimension lookup.
            if (costAccountId != 0L) {
                costAccountIds.add(costAccountId);
            }
        }
        Map<Long, Set<String>> accountDimsMap = MustInputDimHelper.getAccountDivideDims(costAccountIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 不更新成本的单据不要求核算维度（未设置视为更新成本）
            if (bill.containsProperty("isupdatecost") && bill.get("isupdatecost") != null
                    && !bill.getBoolean("isupdatecost")) {
                continue;
            }
            Set<String> dims = accountDimsMap.get(bill.getLong("costaccount_id"));
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // A row whose seq is 0 is numbered by its position, so the third such row is
                // reported as row 3.
                int seq = entry.getInt("seq") == 0 ? i + 1 : entry.getInt("seq");
                // An account without a dimension set gets no dimension checks, but the warehouse
                // and material rules below still apply.
                if (dims != null) {
                    for (String dim : dims) {
                        // location and assist are left to the warehouse and material rules below,
                        // and a dimension the entry does not have is not required.
                        if ("location".equals(dim) || "assist".equals(dim) || !entry.containsProperty(dim)) {
                            continue;
                        }
                        if (isEmpty(entry.get(dim))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录，请录入核算维度“%2$s”。",
                                    "CalBillMustInputValidator_0", "fi-cal-opplugin"), seq, getName(dim)));
                        }
                    }
                }
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // This check applies whatever the account's dimensions are.
                if (warehouse != null && warehouse.getBoolean("isopenlocation") && isEmpty(entry.get("location"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录，仓库“%2$s”启用了仓位管理，请录入仓位。",
                            "CalBillMustInputValidator_1", "fi-cal-opplugin"), seq, warehouse.getString("name")));
                }
                DynamicObject material = entry.getDynamicObject("material");
                // Without a material, the auxiliary-property and configured-code checks are
                // skipped; the warehouse check above has already run.
                if (material == null) {
                    continue;
                }
                // The assist and configuredcode checks run only when the entry has that field.
                if (material.getBoolean("isuseauxpty") && entry.containsProperty("assist") && isEmpty(entry.get("assist"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录，物料“%2$s”启用了辅助属性，请录入辅助属性。",
                            "CalBillMustInputValidator_2", "fi-cal-opplugin"), seq, material.getString("name")));
                }
                if ("2".equals(material.getString("configproperties")) && entry.containsProperty("configuredcode")
                        && isEmpty(entry.get("configuredcode"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录，物料“%2$s”为配置件，请录入配置号。",
                            "CalBillMustInputValidator_3", "fi-cal-opplugin"), seq, material.getString("name")));
                }
            }
        }
    }

    /**
     * Null, numeric zero such as base-data id 0, and blank text such as " " all count as empty.
     */
    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return value.toString().trim().isEmpty();
    }

    private String getName(String dim) {
        // The display name comes from the validated entity's metadata, falling back to the raw
        // dimension key when the property or its name is missing.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(getEntityKey()).findProperty(dim);
        if (property != null && property.getDisplayName() != null) {
            return property.getDisplayName().toString();
        }
        return dim;
    }
}
