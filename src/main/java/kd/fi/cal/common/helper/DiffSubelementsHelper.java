package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差异子要素
 */
public class DiffSubelementsHelper {

    /** 参数：启用差异子要素 */
    private static final String ENABLE_DIFF_SUBELEMENT = "enable_diffsubelement";

    /** 成本调整单（结转明细）审核需加载的明细字段 */
    public static final String[] costAdjustBillOnPreparePropertys = {
            "entryentity.subentryentity.costelement",
            "entryentity.subentryentity.costsubelement",
            "entryentity.subentryentity.costsubelement.enable",
            "entryentity.subentryentity.sub_material",
            "entryentity.subentryentity.sub_currency",
            "entryentity.subentryentity.sub_adjustamt"};

    /**
     * 删除调整金额为 0 的明细行
     */
    public static void removeZeroSubEntry4CostAdjustBill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entry.getDynamicObjectCollection("subentryentity").removeIf(sub -> sub.getBigDecimal("sub_adjustamt").signum() == 0);
            }
        }
    }

    /**
     * 余额数据压缩时直接按参数插入明细行：{调整金额, 分录id, 成本子要素id, 成本要素id}，同一分录同一要素的金额合并为一行
     */
    public static void insertCostElements4CostAdjust(List<Object[]> params, Map<Long, Long> entryIdToMaterialId,
            Map<Long, Long> entryIdToCurrencyId) {
        Map<String, Object[]> merged = new LinkedHashMap<>(16);
        for (Object[] param : params) {
            Long entryId = (Long) param[1];
            Object[] row = merged.computeIfAbsent(entryId + "|" + param[2] + "|" + param[3], k -> new Object[] {BigDecimal.ZERO,
                    entryId, param[2], param[3], entryIdToMaterialId.get(entryId), entryIdToCurrencyId.get(entryId)});
            row[0] = ((BigDecimal) row[0]).add(param[0] == null ? BigDecimal.ZERO : (BigDecimal) param[0]);
        }
        CostElementHelper.insertDetailRows(new ArrayList<>(merged.values()));
    }

    /**
     * 删除成本子要素已禁用的明细行
     */
    public static void removeDisableSubEntry4CostAdjOrInitBill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entry.getDynamicObjectCollection("subentryentity").removeIf(sub -> {
                    DynamicObject subElement = sub.getDynamicObject("costsubelement");
                    return subElement != null && !subElement.getBoolean("enable");
                });
            }
        }
    }

    public static boolean isEnableDiffSubParam() {
        return CalDbParamServiceHelper.getBoolean(ENABLE_DIFF_SUBELEMENT);
    }
}
