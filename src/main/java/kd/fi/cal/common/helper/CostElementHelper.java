/*
 * Maintains the cost element detail rows under cost adjustment and standard cost difference bill
 * entries. insertCostElements picks a subelement and an element for each entry without details and
 * writes zero-amount rows with SQL. It uses the material's setting under the bill's cost type when
 * the cost account calculates by element, and the default material element otherwise.
 * calCostAdjustCost then rolls the detail amounts up into each entry. insertDiffbillCostElements
 * instead rewrites the subentry collection in memory from the given parameters and saves the bills
 * through the ORM. The remaining public methods are lookups that return a fresh collection on each
 * call.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本要素
 */
public class CostElementHelper {

    /** 材料类成本要素 */
    private static final String MATERIAL_ELEMENT = "1";

    /** 取成本类型的单据字段：日期、成本账簿及匹配维度 */
    private static final String[] COSTTYPE_FIELDS = {"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype"};

    /** 成本调整单明细行：{调整金额, 分录id, 成本子要素id, 成本要素id, 物料id, 币别id}，序号接在分录已有明细之后 */
    private static final String INSERT_DETAIL_SQL = "insert into t_cal_costadjust_detail (fdetailid, fentryid, fseq, "
            + "fcostsubelementid, fcostelementid, fsub_materialid, fsub_currencyid, fadjustamt) "
            + "select ?, ?, coalesce(max(fseq), 0) + 1, ?, ?, ?, ?, ? from t_cal_costadjust_detail where fentryid = ?";

    /**
     * 没有明细行的成本调整单分录插入金额为 0 的成本要素明细行：按成本要素核算时取物料在成本类型下的成本要素，
     * 否则（或物料未设置时）取默认材料成本要素。金额随后由调用方累加。
     */
    public static void insertCostElements(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        // Loaded once for all bills; keys have the form "costTypeId|materialId".
        Map<String, Long[]> materialCostElementMap = getMaterialCostElement(bills);
        Map<Long, Long> billCostTypeMap = CostTypeHelper.getCostTypeByBill(bills, COSTTYPE_FIELDS);
        // Looked up before the loop, so a missing default setup aborts the call even when every
        // entry already has details.
        Long[] defaultElements = getDefaultMaterialElements();
        List<Object[]> rows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            boolean byElement = ParamsHelper.getCostElementByCostAccount(bill.getLong("costaccount_id"));
            Long costType = billCostTypeMap.get(bill.getLong("id"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries that already have detail rows are left alone, so a repeat call adds
                // nothing for them.
                if (!entry.getDynamicObjectCollection("subentryentity").isEmpty()) {
                    continue;
                }
                long materialId = entry.getLong("material_id");
                // Example: cost type 5 and material 88 look up "5|88". A bill without a cost type
                // uses 0 in the key. A material with no setting falls back to the default
                // elements.
                Long[] elements = byElement ? materialCostElementMap.get((costType == null ? 0L : costType) + "|" + materialId) : null;
                if (elements == null) {
                    elements = defaultElements;
                }
                // The row layout is {amount, entry id, subelement, element, material, currency},
                // the order insertDetailRows reads.
                rows.add(new Object[] {BigDecimal.ZERO, entry.getLong("id"), elements[0], elements[1], materialId,
                        bill.getLong("currency_id")});
            }
        }
        insertDetailRows(rows);
    }

    /**
     * 按明细行重算成本调整单分录的调整金额
     */
    public static void calCostAdjustCost(Long[] entryIds) {
        if (entryIds.length == 0) {
            return;
        }
        // The correlated subquery sums each listed entry's detail rows; coalesce gives 0 rather
        // than null to an entry with no details.
        DB.execute(CommonUtils.getCalDBRouteKey(), new SqlBuilder()
                .append("update t_cal_costadjustbillentry set fadjustamt = (select coalesce(sum(d.fadjustamt), 0) "
                        + "from t_cal_costadjust_detail d where d.fentryid = t_cal_costadjustbillentry.fentryid) where")
                .appendIn("fentryid", entryIds));
    }

    /**
     * 物料在成本类型下的成本要素（cal_materialcostelement）：成本类型id|物料id -> {成本子要素id, 成本要素id}
     */
    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] bills) {
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Every entry's material id is collected, including 0 for an entry without one.
                // Mappings for all cost types of these materials are read.
                materialIds.add(entry.getLong("material_id"));
            }
        }
        Map<String, Long[]> materialCostElementMap = new HashMap<>(16);
        if (materialIds.isEmpty()) {
            return materialCostElementMap;
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_materialcostelement", "costtype,material,costelement,costsubelement",
                new QFilter[] {new QFilter("material", "in", materialIds)})) {
            // If one cost type and material pair has several rows, the last one read wins.
            materialCostElementMap.put(row.getLong("costtype") + "|" + row.getLong("material"),
                    new Long[] {row.getLong("costsubelement"), row.getLong("costelement")});
        }
        return materialCostElementMap;
    }

    /**
     * 默认材料成本要素：材料类成本要素下第一个启用的成本子要素，{成本子要素id, 成本要素id}
     */
    public static Long[] getDefaultMaterialElements() {
        QFilter filter = new QFilter("element.type", "=", MATERIAL_ELEMENT);
        filter.and("subelement.enable", "=", Boolean.TRUE);
        // Rows are ordered by id, so the enabled material-type row with the lowest id is the
        // default.
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement", filter.toArray(), "id")) {
            return new Long[] {row.getLong("subelement"), row.getLong("element")};
        }
        throw new KDBizException(ResManager.loadKDString("未设置材料类成本要素及其启用的成本子要素。", "CostElementHelper_0", "fi-cal-common"));
    }

    /**
     * Each row must follow the layout built in insertCostElements; indexes 0 to 5 are read by
     * position.
     */
    public static void insertDetailRows(List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Parameters follow the order of INSERT_DETAIL_SQL: new detail id, entry id,
            // subelement, element, material, currency, amount, then the entry id again for the
            // max(fseq) subquery. Example: an entry with details up to seq 3 gets seq 4.
            params.add(new Object[] {DB.genLongId("t_cal_costadjust_detail"), row[1], row[2], row[3], row[4], row[5], row[0], row[1]});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), INSERT_DETAIL_SQL, params);
    }

    /**
     * 成本账簿 -> 核算政策是否按成本要素核算；每个传入的账簿都有值
     */
    public static Map<Long, Boolean> getCalByCostElementMap(Set<Long> costAccountIds) {
        Map<Long, Boolean> calByCostElementMap = new HashMap<>(16);
        for (Long costAccountId : costAccountIds) {
            // Every account is pre-filled with false, so an id the query does not return still has
            // a value.
            calByCostElementMap.put(costAccountId, Boolean.FALSE);
        }
        if (costAccountIds.isEmpty()) {
            return calByCostElementMap;
        }
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.calbycostelement", new QFilter[] {new QFilter("id", "in", costAccountIds)})) {
            calByCostElementMap.put(account.getLong("id"), account.getBoolean("calpolicy.calbycostelement"));
        }
        return calByCostElementMap;
    }

    /** 标准成本差异单明细的 13 项差异字段 */
    private static final String[] DIFF_FIELDS = {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m",
            "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    /**
     * 全部成本要素明细中成本子要素已启用的要素组合，每项为 {成本子要素id, 成本要素id}
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> elements = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[] {new QFilter("subelement.enable", "=", Boolean.TRUE)}, "id")) {
            elements.add(new Long[] {row.getLong("subelement"), row.getLong("element")});
        }
        return elements;
    }

    /**
     * 生成标准成本差异单分录的成本要素明细（subentryentity）：分录按参数逐行写入成本要素、子要素、调整金额及 13 项差异，
     * 已有的同要素明细行沿用，参数中没有的明细行删除；没有参数的分录不变。
     */
    public static void insertDiffbillCostElements(DynamicObject[] bills, Map<Long, Set<CostAdjustDetailParams>> entryIdToParams) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries absent from the map keep their details untouched. An empty parameter
                // set, however, clears every detail of the entry.
                Set<CostAdjustDetailParams> params = entryIdToParams.get(entry.getLong("id"));
                if (params == null) {
                    continue;
                }
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                // 成本要素_成本子要素 -> 已有明细行
                Map<String, List<DynamicObject>> oldDetailMap = new HashMap<>(16);
                for (DynamicObject detail : details) {
                    // Several old rows may share a key, so each key holds a queue and each
                    // parameter takes at most one row from it.
                    oldDetailMap.computeIfAbsent(detail.getLong("costelement_id") + "_" + detail.getLong("costsubelement_id"),
                            k -> new LinkedList<>()).add(detail);
                }
                List<CostAdjustDetailParams> sortedParams = new ArrayList<>(params);
                // Sorting by element and then subelement, with nulls first, gives a fixed detail
                // order whatever the set's iteration order.
                sortedParams.sort(Comparator.comparing(CostAdjustDetailParams::getCostElementId, Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(CostAdjustDetailParams::getCostSubElementId, Comparator.nullsFirst(Comparator.naturalOrder())));
                List<DynamicObject> newDetails = new ArrayList<>(params.size());
                for (CostAdjustDetailParams param : sortedParams) {
                    List<DynamicObject> sameElementDetails = oldDetailMap.get(param.getCostElementId() + "_" + param.getCostSubElementId());
                    DynamicObject detail = sameElementDetails == null || sameElementDetails.isEmpty()
                            ? new DynamicObject(details.getDynamicObjectType()) : sameElementDetails.remove(0);
                    detail.set("costelement_id", param.getCostElementId());
                    detail.set("costsubelement_id", param.getCostSubElementId());
                    detail.set("sub_material_id", entry.getLong("material_id"));
                    detail.set("sub_currency_id", bill.getLong("currency_id"));
                    detail.set("sub_adjustamt", nvl(param.getAdjustAmt()));
                    // The array must stay in DIFF_FIELDS order, because each getter is paired with
                    // a field by index.
                    BigDecimal[] diffs = {param.getDdiff_g(), param.getDdiff_h(), param.getDdiff_k(), param.getDdiff_p(),
                            param.getDdiff_q(), param.getDdiff_r(), param.getDdiff_m(), param.getDdiff_s(), param.getDdiff_t(),
                            param.getDdiff_c(), param.getDdiff_x(), param.getDdiff_w(), param.getDdiff_y()};
                    for (int i = 0; i < DIFF_FIELDS.length; i++) {
                        detail.set(DIFF_FIELDS[i], nvl(diffs[i]));
                    }
                    newDetails.add(detail);
                }
                // Replacing the whole collection drops old rows that no parameter claimed.
                details.clear();
                details.addAll(newDetails);
            }
        }
        // All bills are saved, including those with no entry in the map.
        SaveServiceHelper.save(bills);
    }

    private static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
