/*
 * Prunes and fills the detail sub-entries of cost adjustment data. It drops parameter sets and
 * sub-entry rows whose amounts are zero or whose cost sub-element is disabled, and it merges raw
 * detail parameters into one row per entry and element before handing them to
 * CostElementHelper.insertDetailRows. The removal methods change the passed map or bill objects in
 * place and return nothing, so their effect shows only through the objects the caller passed. The
 * two property arrays list the sub-entry fields that these methods read from loaded bills.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.model.CostAdjustDetailParams;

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

    /** 标准成本差异单审核需加载的明细字段 */
    public static final String[] stdCostDiffBillOnPreparePropertys = {
            "entryentity.subentryentity.costelement",
            "entryentity.subentryentity.costsubelement",
            "entryentity.subentryentity.sub_material",
            "entryentity.subentryentity.sub_currency",
            "entryentity.subentryentity.sub_adjustamt"};

    /**
     * 删除调整金额及 13 项差异都为 0 的明细参数；分录没有剩余参数时移除该分录
     */
    public static void removeZeroSubEntry4EntryId2CostAdjustDetailParamsMap(Map<Long, Set<CostAdjustDetailParams>> entryIdToParams) {
        // An explicit iterator lets the loop remove a map entry while walking it; removing through
        // the map inside a for-each would throw ConcurrentModificationException for the usual map
        // types.
        Iterator<Map.Entry<Long, Set<CostAdjustDetailParams>>> it = entryIdToParams.entrySet().iterator();
        while (it.hasNext()) {
            Set<CostAdjustDetailParams> params = it.next().getValue();
            // Each parameter set is filtered in place, so sets the caller still holds shrink too;
            // for example an entry with params of adjust amount 5 and 0 (all differences zero)
            // keeps only the first, and an entry left empty is dropped from the map.
            params.removeIf(DiffSubelementsHelper::isZero);
            if (params.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * A value counts as zero when it is null or its signum is 0, so 0.00 counts as zero although
     * it is not equal to BigDecimal.ZERO under equals; the parameter is zero only when all
     * fourteen amounts are.
     */
    private static boolean isZero(CostAdjustDetailParams param) {
        BigDecimal[] amounts = {param.getAdjustAmt(), param.getDdiff_g(), param.getDdiff_h(), param.getDdiff_k(),
                param.getDdiff_p(), param.getDdiff_q(), param.getDdiff_r(), param.getDdiff_m(), param.getDdiff_s(),
                param.getDdiff_t(), param.getDdiff_c(), param.getDdiff_x(), param.getDdiff_w(), param.getDdiff_y()};
        for (BigDecimal amount : amounts) {
            if (amount != null && amount.signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除调整金额为 0 的明细行
     */
    public static void removeZeroSubEntry4CostAdjustBill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Only the adjust amount is checked here, not the difference fields, and signum
                // makes 0.00 and 0 both count as zero.
                entry.getDynamicObjectCollection("subentryentity").removeIf(sub -> sub.getBigDecimal("sub_adjustamt").signum() == 0);
            }
        }
    }

    /**
     * 余额数据压缩时直接按参数插入明细行：{调整金额, 分录id, 成本子要素id, 成本要素id}，同一分录同一要素的金额合并为一行
     */
    public static void insertCostElements4CostAdjust(List<Object[]> params, Map<Long, Long> entryIdToMaterialId,
            Map<Long, Long> entryIdToCurrencyId) {
        // LinkedHashMap keeps merged rows in the order each key first appears, so the inserted
        // rows follow the input order.
        Map<String, Object[]> merged = new LinkedHashMap<>(16);
        for (Object[] param : params) {
            Long entryId = (Long) param[1];
            // The key joins entry id, sub-element id and element id with '|'; a new row starts at
            // zero and carries the entry's material and currency, which are null when the maps
            // lack that entry.
            Object[] row = merged.computeIfAbsent(entryId + "|" + param[2] + "|" + param[3], k -> new Object[] {BigDecimal.ZERO,
                    entryId, param[2], param[3], entryIdToMaterialId.get(entryId), entryIdToCurrencyId.get(entryId)});
            // A null amount adds nothing; for example params (10, entry 1, sub 2, element 3) and
            // (-4, 1, 2, 3) merge into one row with amount 6.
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
                // Rows without a sub-element are kept; only a present sub-element whose enable
                // flag is false removes the row.
                entry.getDynamicObjectCollection("subentryentity").removeIf(sub -> {
                    DynamicObject subElement = sub.getDynamicObject("costsubelement");
                    return subElement != null && !subElement.getBoolean("enable");
                });
            }
        }
    }

    /**
     * Returns the value CalDbParamServiceHelper.getBoolean gives for the enable_diffsubelement
     * key.
     */
    public static boolean isEnableDiffSubParam() {
        return CalDbParamServiceHelper.getBoolean(ENABLE_DIFF_SUBELEMENT);
    }
}
